// Stand-in for Play Billing's client implementation. It answers UNPAID: the connection succeeds,
// but no store can take payment here, so every purchase flow ends at once with USER_CANCELED and
// no purchase. The owned-purchases record starts empty and nothing in this class ever fills it.
// Callbacks are posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClientImpl extends BillingClient {

    private static final String TAG = "BillingClient";

    /** Purchases owned through this client, by SKU type (SkuType.INAPP / SkuType.SUBS). */
    public final Map<String, List<Purchase>> ownedPurchases = new HashMap<String, List<Purchase>>();

    /** Receives the outcome of launchBillingFlow. */
    public final PurchasesUpdatedListener purchasesUpdatedListener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    BillingClientImpl(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        // Always succeeds, since no Play Store service is bound; OK is posted, so the listener
        // runs after startConnection returns.
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = ownedPurchases.get(skuType);
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""),
                owned != null ? new ArrayList<Purchase>(owned) : new ArrayList<Purchase>());
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Play Billing shows a purchase screen; this stub returns USER_CANCELED at once and also
        // posts it with null purchases.
        Log.d(TAG, "launchBillingFlow " + params.getSku() + " (" + params.getSkuType()
                + "): no store can take payment here");
        final BillingResult result =
                new BillingResult(BillingResponseCode.USER_CANCELED, "No store can take payment here.");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(result, null);
            }
        });
        return result;
    }

    @Override
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        // Nothing checks ready here, so calls answer even after endConnection; unknown tokens give
        // ITEM_NOT_OWNED.
        Purchase owned = findOwned(token);
        if (owned != null) {
            for (List<Purchase> purchases : ownedPurchases.values()) {
                purchases.remove(owned);
            }
        }
        final BillingResult result = ownedResult(owned);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, token);
            }
        });
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        Purchase owned = findOwned(params.getPurchaseToken());
        if (owned != null) {
            owned.acknowledged = true;
        }
        final BillingResult result = ownedResult(owned);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private Purchase findOwned(String purchaseToken) {
        for (List<Purchase> purchases : ownedPurchases.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static BillingResult ownedResult(Purchase owned) {
        return owned != null
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned.");
    }
}
