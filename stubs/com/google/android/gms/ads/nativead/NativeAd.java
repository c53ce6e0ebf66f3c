// Plain stand-in of this Google Mobile Ads class.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.*;
import java.util.function.Consumer;

/** Reports its impression (once, then the paid event) and clicks to the AdListener it loaded with. */
public class NativeAd {
    private final String adUnitId;
    private final AdListener listener;
    private OnPaidEventListener paid;
    private boolean impressed, destroyed;

    NativeAd(String adUnitId, AdListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    /** Stands in for an AdLoader with forNativeAd(onLoaded) and withAdListener(listener). */
    public static void load(Context context, String adUnitId, AdRequest request, AdListener listener,
                            Consumer<NativeAd> onLoaded) {
        LoadAdError error = LoadAdError.of(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) listener.onAdFailedToLoad(error);
            else onLoaded.accept(new NativeAd(adUnitId, listener));
        });
    }

    public String getHeadline() { return "Test Ad"; }
    public String getBody() { return "Ad unit " + adUnitId; }
    public String getCallToAction() { return "Install"; }
    public void setOnPaidEventListener(OnPaidEventListener l) { paid = l; }

    public void recordImpression() {
        if (impressed || destroyed) return;
        impressed = true;
        listener.onAdImpression();
        if (paid != null) paid.onPaidEvent(new AdValue(1, "USD", 1500L));
    }

    public void performClick() {
        if (!destroyed) listener.onAdClicked();
    }

    public void destroy() { destroyed = true; }
}
