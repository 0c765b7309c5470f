/*
 * Stand-in for Google Mobile Ads (AdMob, com.google.android.gms:play-services-ads), which no
 * registry serves. AdView is a plain empty View and loadAd shows nothing. Only the members the
 * app calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        /**
         * The device id is dropped, where the library marks that device for test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
