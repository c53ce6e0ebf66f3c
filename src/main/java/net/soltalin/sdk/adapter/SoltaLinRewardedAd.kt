/*
 * Adapts a Google `RewardedAd` to the mediation rewarded-ad interface, relaying its load, show and
 * reward events to the host's mediation callbacks. `load` starts a coroutine that runs
 * `LoadAdCoroutine` with this instance. Any load exception is routed to `LoadExceptionHandler`
 * with `mediationCallback`. `showAd` later shows the stored `rewardedAd` from an Activity.
 * `FullScreenCallback`, installed by `setupFullScreenCallbacks`, forwards impressions, clicks,
 * dismissals and show failures to `adCallback`. `showAd` and the forwards share the two mutable
 * fields.
 */
package net.soltalin.sdk.adapter

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SoltaLinRewardedAd(
    val adConfiguration: MediationRewardedAdConfiguration,
    @JvmField val mediationCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
) : MediationRewardedAd {

    /**
     * While this is null, `showAd` passes the Activity check and then shows nothing and reports
     * nothing.
     */
    var rewardedAd: RewardedAd? = null
    /**
     * Every forward uses a safe call, so events arriving while this is null are silently dropped.
     */
    var adCallback: MediationRewardedAdCallback? = null

    fun load(soltaLinAdUnitId: String){
        // Handle Exceptions for the coroutine
        val handler = CoroutineExceptionHandler { _, exception -> LoadExceptionHandler(exception,  mediationCallback) }
        // Each `load` call creates a new main-thread scope, and an exception thrown in the
        // coroutine goes to `handler`, which reports it through `mediationCallback`.
        CoroutineScope(Dispatchers.Main + handler).launch {
            LoadAdCoroutine(soltaLinAdUnitId, this@SoltaLinRewardedAd)
        }
    }

    override fun showAd(context: Context) {
        SoltaLinAdapter.logDebug("[Rewarded] Showing ad")
        // Rewarded ads can only be shown from an Activity
        val activity = context as? Activity
        // A non-Activity context is reported as a show failure, with the adapter package as error
        // domain, and nothing is shown.
        if (activity == null) {
            SoltaLinAdapter.logDebug("[Rewarded] showAd failed: context is not an Activity")
            adCallback?.onAdFailedToShow(AdError(
                102,
                "Context is not an Activity",
                "net.soltalin.sdk.adapter"
            ))
            return
        }
        
        // LoadAdCoroutine sets rewardedAd before onSuccess hands this ad to the host.
        rewardedAd?.show(activity) { rewardItem: RewardItem ->
            SoltaLinAdapter.logDebug("[Rewarded] User earned reward: ${rewardItem.amount} ${rewardItem.type}")
            // Notify AdMob that the rewarded video is complete
            adCallback?.onVideoComplete()
            // callback rewarded.
            adCallback?.onUserEarnedReward(rewardItem)
        }
    }

    // set ad listener
    internal fun setupFullScreenCallbacks(ad: RewardedAd) {
        // The new `FullScreenCallback` replaces any content callback already set on `ad`, so this
        // ad's show events flow through `adCallback`.
        ad.fullScreenContentCallback = FullScreenCallback(this)
    }

    /**
     * Full Screen Callback for opened ads
     */
    private class FullScreenCallback(
        private val soltaLinRewardedAd: SoltaLinRewardedAd
    ) : FullScreenContentCallback() {

        override fun onAdImpression() {
            SoltaLinAdapter.logDebug("[Rewarded] Ad Impression")
            soltaLinRewardedAd.adCallback?.reportAdImpression()
        }

        override fun onAdClicked() {
            SoltaLinAdapter.logDebug("[Rewarded] Ad clicked")
            soltaLinRewardedAd.adCallback?.reportAdClicked()
        }

        override fun onAdDismissedFullScreenContent() {
            SoltaLinAdapter.logDebug("[Rewarded] Ad dismissed")
            soltaLinRewardedAd.adCallback?.onAdClosed()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            SoltaLinAdapter.logDebug("[Rewarded] Ad failed to show: ${adError.message}")
            soltaLinRewardedAd.adCallback?.onAdFailedToShow(adError)
        }

        /**
         * The start signal fires only once the full-screen content is up. In `showAd`, the reward
         * listener reports video completion before the earned reward.
         */
        override fun onAdShowedFullScreenContent() {
            SoltaLinAdapter.logDebug("[Rewarded] Ad onAdShowedFullScreenContent")
            // Call onVideoStart() when ad showed
            soltaLinRewardedAd.adCallback?.onVideoStart()
        }
    }
}
