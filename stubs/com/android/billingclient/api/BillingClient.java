/*
 * Billing client kept within this process: connection state and owned purchases are plain fields,
 * results are posted to the main looper, and a static hook decides whether the next billing flow
 * completes.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play billing library's client (the library is not served here). It answers
 * unpaid: a billing flow ends without a purchase, unless a test's own call to
 * {@link #completeNextFlowForTest} makes the next flow complete (purchased or pending).
 * Results are delivered on the main thread, as the library does.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static Integer nextPurchaseState = null;

    /** For tests only: the next billing flow completes with a purchase in this state. */
    public static void completeNextFlowForTest(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private final Map<String, Purchase> owned = new HashMap<>();
    private boolean connected;
    private int tokens;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here.
        return new Builder();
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

        /**
         * Builds even with no listener set or pending purchases not enabled, unlike the library,
         * which throws IllegalArgumentException in those cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        connected = true;
        // Always reports OK here, without connecting to any service as the library does.
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        final List<SkuDetails> details = new ArrayList<>();
        if (connected) {
            for (String sku : params.skus) {
                details.add(new SkuDetails(sku));
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(code), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final Integer state = nextPurchaseState;
        nextPurchaseState = null;
        if (state == null) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        } else {
            final Purchase purchase = new Purchase(params.skuDetails.getSku(), "token-" + (++tokens), state);
            owned.put(purchase.getPurchaseToken(), purchase);
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                    Collections.singletonList(purchase)));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final String token = params.purchaseToken;
        final Purchase purchase = owned.get(token);
        final boolean consumable = connected && purchase != null
                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
        if (consumable) {
            owned.remove(token);
        }
        final int code = consumable ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> consumeListener.onConsumeResponse(new BillingResult(code), token));
    }
}
