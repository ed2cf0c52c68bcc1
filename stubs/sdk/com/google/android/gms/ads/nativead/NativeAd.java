// Stand-in for the Google Mobile Ads SDK's NativeAd: the type the app's listeners name; no
// instance is ever created here, since no ad is ever served.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract void destroy();

    public interface OnNativeAdLoadedListener {

        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
