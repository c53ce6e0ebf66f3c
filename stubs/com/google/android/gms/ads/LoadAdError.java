// Plain stand-in of this Google Mobile Ads class.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) { super(code, message, domain); }

    /** The error a load for this ad unit id fails with, or null when the id is usable. */
    public static LoadAdError of(String adUnitId) {
        return adUnitId == null || adUnitId.isBlank()
            ? new LoadAdError(1, "Invalid ad unit id", "com.google.android.gms.ads") : null;
    }
}
