// Plain stand-in of this Google Mobile Ads class.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.preload.*;

public final class InterstitialAdPreloader {
    /**
     * Holds one ad per key and never refills after pollAd, unlike the real preloader.
     */
    private static final Preloader<InterstitialAd> ADS = new Preloader<>(InterstitialAd::new);

    public static boolean start(String key, PreloadConfiguration c, PreloadCallbackV2 cb) { return ADS.start(key, c, cb); }
    public static boolean isAdAvailable(String key) { return ADS.isAdAvailable(key); }
    public static InterstitialAd pollAd(String key) { return ADS.pollAd(key); }
    public static void destroy(String key) { ADS.destroy(key); }
    public static void destroyAll() { ADS.destroyAll(); }
}
