// Plain stand-in of this Google Mobile Ads class.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.*;

public class RewardedAd {
    private FullScreenContentCallback callback;
    private OnPaidEventListener paid;
    private boolean shown;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback cb) {
        LoadAdError error = LoadAdError.of(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) cb.onAdFailedToLoad(error);
            else cb.onAdLoaded(new RewardedAd());
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() { return callback; }
    public void setFullScreenContentCallback(FullScreenContentCallback c) { callback = c; }
    public void setOnPaidEventListener(OnPaidEventListener l) { paid = l; }

    /** Runs the whole show at once; a second show fails. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        FullScreenContentCallback c = callback != null ? callback : new FullScreenContentCallback() {};
        if (shown) {
            c.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
            return;
        }
        shown = true;
        c.onAdShowedFullScreenContent();
        c.onAdImpression();
        if (paid != null) paid.onPaidEvent(new AdValue(1, "USD", 1500L));
        // Grants a fixed reward of 1 on every first show, with no watching, whereas the real ad
        // rewards only once the user earns it.
        listener.onUserEarnedReward(new RewardItem(1, "reward"));
        c.onAdDismissedFullScreenContent();
    }
}
