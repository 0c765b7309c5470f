/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry
 * serves. It answers unpaid: the connection succeeds, there are no products and no purchases,
 * unless a test calls BillingClient.setTestPurchase. Only the members the app calls.
 */
package com.android.billingclient.api;

import java.util.List;

/** Never made: the stand-in has no products. */
public final class ProductDetails {

    private ProductDetails() {
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // Always null here, where the library gives a subscription product's offers.
        return null;
    }

    public static final class SubscriptionOfferDetails {
        private SubscriptionOfferDetails() {
        }

        public String getOfferToken() {
            return null;
        }
    }
}
