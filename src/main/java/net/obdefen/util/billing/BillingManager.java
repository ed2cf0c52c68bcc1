package net.obdefen.util.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 課金管理クラス
 * <p>
 * Connects to the billing client when created. Once connected it reports the setup, then hands
 * the purchases owned (in-app and subscriptions together, possibly none) to the listener. Every
 * callback arrives on the main thread; none arrives after {@link #destroy()}.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /** Null once destroyed. */
    private BillingClient mBillingClient;

    /**
     * Callbacks to the screen that uses billing.
     */
    public interface BillingUpdatesListener {
        /** The connection to the billing client is ready. */
        void onBillingClientSetupFinished();

        /** A consume finished; result is a BillingClient.BillingResponseCode (0: OK). */
        void onConsumeFinished(String token, int result);

        /** The purchases owned after setup (possibly none), or those just bought. */
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (mBillingClient == null) {
                    return;
                }
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                    queryPurchases();
                } else {
                    Log.w(TAG, "Billing setup failed: " + billingResult.getResponseCode()
                            + " " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
            }
        });
    }

    /**
     * Starts buying a SKU. The outcome arrives in {@link #onPurchasesUpdated(BillingResult, List)}.
     *
     * @param billingType BillingClient.SkuType.INAPP or BillingClient.SkuType.SUBS
     */
    public void initiatePurchaseFlow(String skuId, String billingType) {
        if (mBillingClient == null) {
            Log.w(TAG, "initiatePurchaseFlow after destroy: " + skuId);
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(skuId)
                .setType(billingType)
                .build();
        BillingResult result = mBillingClient.launchBillingFlow(mActivity, params);
        Log.d(TAG, "launchBillingFlow " + skuId + ": " + result.getResponseCode());
    }

    /**
     * Result of a purchase flow. Purchases bought go to the listener; a cancel or an error is
     * only logged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (mBillingClient == null) {
            return;
        }
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "Purchase canceled: " + billingResult.getDebugMessage());
        } else {
            Log.w(TAG, "Purchase failed: " + responseCode + " " + billingResult.getDebugMessage());
        }
    }

    /**
     * Consumes a purchase so it can be bought again; ends in
     * {@link BillingUpdatesListener#onConsumeFinished(String, int)}.
     */
    public void consumeAsync(String purchaseToken) {
        if (mBillingClient == null) {
            Log.w(TAG, "consumeAsync after destroy");
            return;
        }
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                if (mBillingClient == null) {
                    return;
                }
                mBillingUpdatesListener.onConsumeFinished(token, billingResult.getResponseCode());
            }
        });
    }

    /**
     * Acknowledges a purchase. The result is only logged.
     */
    public void acknowledgePurchase(String purchaseToken) {
        if (mBillingClient == null) {
            Log.w(TAG, "acknowledgePurchase after destroy");
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.d(TAG, "acknowledgePurchase: " + billingResult.getResponseCode()
                        + " " + billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Ends the connection. No callback reaches the listener afterwards.
     */
    public void destroy() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
        mBillingClient = null;
    }

    /**
     * Hands the purchases owned, in-app and subscriptions, to the listener in one list, even
     * when it is empty.
     */
    private void queryPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        addOwnedPurchases(BillingClient.SkuType.INAPP, purchases);
        addOwnedPurchases(BillingClient.SkuType.SUBS, purchases);
        mBillingUpdatesListener.onPurchasesUpdated(purchases);
    }

    private void addOwnedPurchases(String skuType, List<Purchase> purchases) {
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(skuType);
        BillingResult billingResult = result.getBillingResult();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && result.getPurchasesList() != null) {
            purchases.addAll(result.getPurchasesList());
        } else {
            Log.w(TAG, "queryPurchases " + skuType + " failed: "
                    + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }
    }
}
