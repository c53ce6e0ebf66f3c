// Plain stand-in of this Google Mobile Ads class.
package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.AdError;

public abstract class PreloadCallbackV2 {
    public void onAdPreloaded(String preloadId) {}
    public void onAdFailedToPreload(String preloadId, AdError error) {}
}
