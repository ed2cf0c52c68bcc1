// Stand-in for the Google Mobile Ads SDK's LoadAdError: an error code and a message.
package com.google.android.gms.ads;

public final class LoadAdError {

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
