/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry
 * serves. It answers unpaid: the connection succeeds, there are no products and no purchases,
 * unless a test calls BillingClient.setTestPurchase. Only the members the app calls.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
    }

    public interface ProductType {
        String SUBS = "subs";
    }

    private static final List<Purchase> sPurchases = new ArrayList<>();
    private static BillingClient sConnected;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only, the app never calls it: records a purchase of productId (null clears the
     * recorded purchases) and delivers it at once to the listener of the client connected last.
     * Tests call setTestPurchase(null) when they end, as static state outlives a test.
     */
    public static void setTestPurchase(String productId) {
        if (productId == null) {
            sPurchases.clear();
            return;
        }
        Purchase purchase = new Purchase(productId);
        sPurchases.add(purchase);
        if (sConnected != null) {
            sConnected.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Reports OK synchronously, before startConnection returns, and never calls
     * onBillingServiceDisconnected. The library binds to the Play service and calls back later,
     * possibly with an error.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        sConnected = this;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        if (sConnected == this) {
            sConnected = null;
        }
    }

    /** No product is ever found. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<ProductDetails>());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(sPurchases));
    }

    /** Never reached with a product (there is none), so nothing is sold. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Answers ITEM_UNAVAILABLE without showing any screen, whatever the params, where the
        // library opens Play's purchase flow.
        return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
