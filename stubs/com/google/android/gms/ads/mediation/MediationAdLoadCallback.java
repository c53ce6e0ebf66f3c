// Plain stand-in of this Google Mobile Ads class.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAdLoadCallback<A, C> {
    C onSuccess(A ad);
    void onFailure(AdError error);
}
