package net.soltalin.sdk.adapter

import android.util.Log
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration

/** The mediation adapter the host instantiates. */
class SoltaLinAdapter : Adapter() {
    companion object {
        fun logDebug(msg: String) {
            Log.d("SoltaLinAdapter", msg)
        }
    }

    /** Loads the ad unit of the "ad_unit_id" server parameter (missing = blank, which fails). */
    override fun loadRewardedAd(
        configuration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        SoltaLinRewardedAd(configuration, callback)
            .load(configuration.serverParameters.getString("ad_unit_id").orEmpty())
    }
}
