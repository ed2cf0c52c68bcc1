// Stand-in for the Google Mobile Ads SDK's AdListener: the app only hears about failed loads.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
