/*
 * Stand-in for RxFingerprint (com.mtramin:rxfingerprint), which no registry serves. It acts as
 * a device with no fingerprint sensor: isAvailable is false and encrypt emits an error. Only the
 * members the app calls.
 */
package com.mtramin.rxfingerprint;

/** Never emitted by the stand-in, which has no sensor. */
public class FingerprintEncryptionResult {

    private final FingerprintResult result;
    private final String message;
    private final String encrypted;

    FingerprintEncryptionResult(FingerprintResult result, String message, String encrypted) {
        this.result = result;
        this.message = message;
        this.encrypted = encrypted;
    }

    public FingerprintResult getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public String getEncrypted() {
        return encrypted;
    }
}
