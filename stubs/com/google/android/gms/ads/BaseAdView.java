// Plain stand-in of this Google Mobile Ads class.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** Loads on a posted task; the impression and paid event come once the loaded view is attached. */
public abstract class BaseAdView extends FrameLayout {
    private AdListener adListener = new AdListener() {};
    private String adUnitId;
    private OnPaidEventListener paid;
    private boolean loaded, impressed, destroyed;

    protected BaseAdView(Context context) { super(context); }

    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener l) { adListener = l; }
    public String getAdUnitId() { return adUnitId; }
    public void setAdUnitId(String id) { adUnitId = id; }
    public OnPaidEventListener getOnPaidEventListener() { return paid; }
    public void setOnPaidEventListener(OnPaidEventListener l) { paid = l; }

    public void loadAd(AdRequest request) {
        LoadAdError error = LoadAdError.of(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            if (error != null) {
                adListener.onAdFailedToLoad(error);
                return;
            }
            loaded = true;
            adListener.onAdLoaded();
            impress();
        });
    }

    private void impress() {
        if (!loaded || impressed || destroyed || !isAttachedToWindow()) return;
        impressed = true;
        adListener.onAdImpression();
        // Always reports the same fixed value, unlike the real SDK, which reports what the
        // impression earned.
        if (paid != null) paid.onPaidEvent(new AdValue(1, "USD", 1500L));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        impress();
    }

    @Override
    public boolean performClick() {
        if (loaded && !destroyed) adListener.onAdClicked();
        return super.performClick();
    }

    /**
     * These are empty here, whereas in Google Mobile Ads pause and resume stop and restart the
     * ad's work.
     */
    public void pause() {}
    public void resume() {}
    public void destroy() { destroyed = true; }
}
