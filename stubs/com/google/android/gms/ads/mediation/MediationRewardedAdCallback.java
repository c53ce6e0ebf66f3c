// Plain stand-in of this Google Mobile Ads class.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Lacks onAdOpened, which the real callback inherits from MediationAdCallback.
 */
public interface MediationRewardedAdCallback {
    void onVideoStart();
    void reportAdImpression();
    void reportAdClicked();
    void onVideoComplete();
    void onUserEarnedReward(RewardItem reward);
    void onAdClosed();
    void onAdFailedToShow(AdError error);
}
