/*
 * Receives the product-details lookup for one purchase attempt and, when the query succeeds,
 * starts the purchase screen for that product through the activity.
 */
package jp.prinolio.insectivore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class SkuDetailsListener implements SkuDetailsResponseListener {
    final Insectivore activity;
    final String productId;

    SkuDetailsListener(Insectivore activity, String productId) {
        this.activity = activity;
        this.productId = productId;

    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // Process the result.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // startBillingFlow uses only the first entry, which matches the single SKU the
            // activity asked for.
            activity.startBillingFlow(productId, skuDetailsList);
        }
    }
}
