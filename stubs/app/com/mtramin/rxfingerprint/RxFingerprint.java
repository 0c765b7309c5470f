/*
 * Stand-in for RxFingerprint (com.mtramin:rxfingerprint), which no registry serves. It acts as
 * a device with no fingerprint sensor: isAvailable is false and encrypt emits an error. Only the
 * members the app calls.
 */
package com.mtramin.rxfingerprint;

import android.content.Context;

import io.reactivex.Observable;

public final class RxFingerprint {

    private RxFingerprint() {
    }

    /**
     * Always false, where the library checks the hardware and enrolled fingerprints.
     */
    public static boolean isAvailable(Context context) {
        return false;
    }

    public static Observable<FingerprintEncryptionResult> encrypt(EncryptionMethod method, Context context, String keyName, String toEncrypt) {
        return Observable.error(new IllegalStateException("No fingerprint sensor on this device"));
    }

    public static boolean keyInvalidated(Throwable throwable) {
        return false;
    }
}
