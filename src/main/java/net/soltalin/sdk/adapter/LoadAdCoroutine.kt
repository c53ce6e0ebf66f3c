/*
 * Turns the callback-based RewardedAd.load into a suspend call: a failure goes to the mediation
 * callback and ends the load, while a success is stored on the ad and wired for full-screen events
 * before onSuccess announces it. LoadExceptionHandler reports a thrown exception as a load
 * failure.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Loads the RewardedAd for [ad]; on success keeps it and the callback onSuccess returns. */
suspend fun LoadAdCoroutine(adUnitId: String, ad: SoltaLinRewardedAd) {
    // Resumes with null on failure so the elvis return skips the success steps; onFailure has
    // already run by then.
    val loaded = suspendCancellableCoroutine<RewardedAd?> { c ->
        RewardedAd.load(ad.adConfiguration.context, adUnitId, AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(r: RewardedAd) = c.resume(r)
                override fun onAdFailedToLoad(e: LoadAdError) {
                    ad.mediationCallback.onFailure(e)
                    c.resume(null)
                }
            })
    } ?: return
    ad.rewardedAd = loaded
    ad.setupFullScreenCallbacks(loaded)
    ad.adCallback = ad.mediationCallback.onSuccess(ad)
}

fun LoadExceptionHandler(
    exception: Throwable,
    callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
) {
    // Code 0, with the exception's text as the message.
    callback.onFailure(AdError(0, exception.toString(), "net.soltalin.sdk.adapter"))
}
