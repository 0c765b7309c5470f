/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry
 * serves. It answers unpaid: the connection succeeds, there are no products and no purchases,
 * unless a test calls BillingClient.setTestPurchase. Only the members the app calls.
 */
package com.android.billingclient.api;

public final class BillingResult {
    /**
     * Only a code is kept; the library's result also has a debug message.
     */
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
