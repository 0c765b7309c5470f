/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry
 * serves. It answers unpaid: the connection succeeds, there are no products and no purchases,
 * unless a test calls BillingClient.setTestPurchase. Only the members the app calls.
 */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * The token is dropped here, while the library's params carry it to acknowledgePurchase.
         */
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
