package net.obdefen.myojiCrest;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Test code only: makes the billing stand-in paid. A purchase flow succeeds and the purchase is
 * owned, as the Play store would answer after a payment. Use with
 * {@code @Config(shadows = ShadowPaidBilling.class, instrumentedPackages = "com.android.billingclient.api")}.
 */
@Implements(value = BillingClientImpl.class, isInAndroidSdk = false)
public class ShadowPaidBilling {

    @RealObject
    private BillingClientImpl client;

    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) throws Exception {
        String sku = params.getSku();
        final Purchase purchase = new Purchase("{\"orderId\":\"GPA.0000-" + sku + "\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1765929600000,\"purchaseToken\":\"token-" + sku
                + "\",\"purchaseState\":0,\"acknowledged\":false}", "signature-" + sku);
        List<Purchase> owned = client.ownedPurchases.get(params.getSkuType());
        if (owned == null) {
            owned = new ArrayList<Purchase>();
            client.ownedPurchases.put(params.getSkuType(), owned);
        }
        owned.add(purchase);
        final BillingResult ok = new BillingResult(BillingClient.BillingResponseCode.OK, "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                client.purchasesUpdatedListener.onPurchasesUpdated(ok, Collections.singletonList(purchase));
            }
        });
        return ok;
    }
}
