// Stand-in for the Google Mobile Ads SDK's InitializationStatus: initialisation here is always
// complete, so it carries nothing.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {

    public InitializationStatus() {
    }
}
