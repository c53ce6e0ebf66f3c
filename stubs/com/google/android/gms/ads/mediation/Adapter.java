// Plain stand-in of this Google Mobile Ads class.
package com.google.android.gms.ads.mediation;

public abstract class Adapter {
    public abstract void loadRewardedAd(MediationRewardedAdConfiguration configuration,
        MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback);
}
