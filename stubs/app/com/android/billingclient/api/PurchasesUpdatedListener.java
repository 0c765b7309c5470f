/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry
 * serves. It answers unpaid: the connection succeeds, there are no products and no purchases,
 * unless a test calls BillingClient.setTestPurchase. Only the members the app calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
