// Stand-in for Play Billing's PurchasesUpdatedListener: the outcome of a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    /** @param purchases null when nothing was bought */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
