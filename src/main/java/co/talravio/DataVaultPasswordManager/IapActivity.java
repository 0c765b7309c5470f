/*
 * Screen for buying and showing a premium subscription through Google Play Billing. onCreate
 * builds the billing client and starts an asynchronous connection; once setup reports OK,
 * loadProduct fills productDetails and checkActiveSubscription restores the premium look for a
 * subscription already owned. The buy button calls launchPurchase, which needs productDetails to
 * be loaded first. Play reports the outcome to onPurchasesUpdated, which passes matching purchases
 * to handlePurchase. handlePurchase acknowledges the purchase, stores the premium flag in
 * DataController and switches the UI.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

public class IapActivity extends MyActivity implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "IapActivity";
    /**
     * The same id is used for the details query and to pick out matching purchases in both
     * purchase callbacks.
     */
    private static final String PRODUCT_ID = "datavault.premium";

    private BillingClient billingClient;
    /**
     * Null until loadProduct's asynchronous query succeeds; launchPurchase refuses to start the
     * flow while it is still null.
     */
    private ProductDetails productDetails;

    private ImageView check0;
    private ImageView check1;
    private ImageView check2;
    private ImageView check3;
    private ImageView check4;

    private TextView statusField;
    private TextView hintField;
    private Button buyButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing here keeps the purchase path, which later writes through
        // DataController.getInstance(), from running without an instance.
        if (DataController.getInstance() == null) {
            finish();
            return;
        }

        setContentView(R.layout.iap);

        check0 = findViewById(R.id.checkmark0);
        check1 = findViewById(R.id.checkmark1);
        check2 = findViewById(R.id.checkmark2);
        check3 = findViewById(R.id.checkmark3);
        check4 = findViewById(R.id.checkmark4);

        // All five marks start green; updateUiPremium swaps them to blue once a subscription is
        // found or bought.
        check0.setBackgroundResource(R.drawable.green_checkmark);
        check1.setBackgroundResource(R.drawable.green_checkmark);
        check2.setBackgroundResource(R.drawable.green_checkmark);
        check3.setBackgroundResource(R.drawable.green_checkmark);
        check4.setBackgroundResource(R.drawable.green_checkmark);

        statusField = findViewById(R.id.status_field);
        hintField = findViewById(R.id.hint_field);
        buyButton = findViewById(R.id.subscribe_button);
        buyButton.setOnClickListener(v -> launchPurchase());

        // With pending purchases enabled, a purchase can arrive in a pending state; handlePurchase
        // acts only on PURCHASED, so pending ones change nothing until Play reports them again.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The connection result arrives later in onBillingSetupFinished on this activity, so no
        // query may run before that callback.
        billingClient.startConnection(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Only an OK setup triggers both queries; otherwise productDetails stays null and the buy
        // button just shows the "not loaded" alert.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Billing ready");
            loadProduct();
            checkActiveSubscription();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "Billing disconnected");
    }

    private void loadProduct() {

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_ID)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());

        QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        // One product was requested, so only the first entry is kept; an empty list or an error
        // leaves productDetails unchanged.
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                    !productDetailsList.isEmpty()) {
                productDetails = productDetailsList.get(0);
            }
        });
    }

    private void launchPurchase() {

        if (productDetails == null) {
            alert("Product not loaded yet");
            return;
        }

        // The first subscription offer returned for the product supplies the offer token that the
        // flow requires.
        BillingFlowParams.ProductDetailsParams detailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(productDetails.getSubscriptionOfferDetails()
                                .get(0)
                                .getOfferToken())
                        .build();

        BillingFlowParams flowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(List.of(detailsParams))
                        .build();

        // The outcome is not returned here; Play delivers it asynchronously to onPurchasesUpdated.
        billingClient.launchBillingFlow(this, flowParams);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {

        // A non-OK code, such as a user cancellation, or a null list is ignored without any
        // message.
        if (billingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.OK &&
                purchases != null) {

            for (Purchase purchase : purchases) {

                // Purchases of other products are skipped; an exception while handling one is
                // shown as an alert, and the loop goes on to the next purchase.
                if (purchase.getProducts().contains(PRODUCT_ID)) {
                    try {
                        handlePurchase(purchase);
                    } catch (Exception exception) {
                        alert("handlePurchase:"+exception);
                    }
                }
            }
        }
    }

    private void handlePurchase(Purchase purchase) throws Exception {

        if (purchase.getPurchaseState()
                == Purchase.PurchaseState.PURCHASED) {

            // Play refunds subscriptions that are never acknowledged, so an unacknowledged
            // purchase is acknowledged exactly once here.
            if (!purchase.isAcknowledged()) {

                AcknowledgePurchaseParams params =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(
                        params,
                        billingResult ->
                                Log.d(TAG, "Purchase acknowledged"));
            }

            // The premium flag is written as option "iap" = "1" right away, without waiting for
            // the asynchronous acknowledgement to finish.
            DataController.getInstance()
                    .updateOption("iap", "1");

            updateUiPremium();
            alert(getString(R.string.thank_for_purchasing));
        }
    }

    /**
     * Restores only the premium look for a subscription already owned; unlike handlePurchase, it
     * neither acknowledges nor writes the iap option.
     */
    private void checkActiveSubscription() {

        QueryPurchasesParams params =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();

        billingClient.queryPurchasesAsync(params,
                (billingResult, purchases) -> {

                    for (Purchase purchase : purchases) {

                        if (purchase.getProducts()
                                .contains(PRODUCT_ID)) {

                            updateUiPremium();
                        }
                    }
                });
    }

    private void updateUiPremium() {

        // Posted to the UI thread because the billing callbacks that call this may run on another
        // thread.
        runOnUiThread(() -> {

            statusField.setText(getString(R.string.subscription_valid));
            buyButton.setVisibility(View.GONE);
            hintField.setVisibility(View.GONE);

            check0.setBackgroundResource(R.drawable.blue_checkmark);
            check1.setBackgroundResource(R.drawable.blue_checkmark);
            check2.setBackgroundResource(R.drawable.blue_checkmark);
            check3.setBackgroundResource(R.drawable.blue_checkmark);
            check4.setBackgroundResource(R.drawable.blue_checkmark);

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is still null when onCreate finished early because no DataController existed.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    private void alert(String msg) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returning true for every item consumes all menu selections, even though only the home
        // item does anything.
        return true;
    }
}
