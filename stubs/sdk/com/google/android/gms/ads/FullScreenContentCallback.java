// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback; never called here, since
// no full-screen ad is ever shown.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }
}
