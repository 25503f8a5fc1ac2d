/*
 * Receives the outcome of consuming one purchase and, when the consume succeeds, hands the
 * purchased product identifier onward so native code is credited.
 */
package jp.prinolio.insectivore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

class ConsumeListener implements ConsumeResponseListener {
    final Insectivore activity;
    final String productId;

    ConsumeListener(Insectivore activity, String productId) {
        this.activity=activity;
        this.productId=productId;
    }
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Runs the credit on the Cocos2d-x GL thread instead of the billing callback thread.
            Insectivore._activity.runOnGLThread(new ProductFinishedRunnable(this));
        }
    }
}
