/*
 * Stand-in for RxFingerprint (com.mtramin:rxfingerprint), which no registry serves. It acts as
 * a device with no fingerprint sensor: isAvailable is false and encrypt emits an error. Only the
 * members the app calls.
 */
package com.mtramin.rxfingerprint;

public enum FingerprintResult {
    FAILED,
    HELP,
    AUTHENTICATED
}
