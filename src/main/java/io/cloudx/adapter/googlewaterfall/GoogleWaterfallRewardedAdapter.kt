/*
 * Shows a rewarded ad taken from the preloader registry, with loading, readiness and release
 * delegated to a shared FullscreenServeHelper. The helper's poll lambda casts the polled object
 * with `as?`, so a non-RewardedAd entry becomes null. The helper reports back through the
 * FullscreenEmit methods, which forward to the listener. show attaches the full-screen and
 * paid-event callbacks before presenting the ad. destroy releases the ad with its fallback
 * cancelled and then drops the listener.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.rewarded.RewardedAd

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Rewarded ad adapter for `google_waterfall`.
 *
 * **SHOW-only:** [load] does not call [RewardedAd.load] directly. It
 * takes a pre-loaded [RewardedAd] from the preloader registry through
 * [FullscreenServeHelper].
 */
internal class GoogleWaterfallRewardedAdapter(
    private val adm: String,
    private val serverExtras: Bundle,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    /** Fallback grace window for the impression fallback path. */
    fallbackGraceMs: Long = 250L,
    /** Test seam for the impression-fallback timekeeping scope. */
    dispatcher: CoroutineDispatcher = Dispatchers.Main
) : CloudXRewardedAdapter(), FullscreenEmit {

    /** Shared SHOW-only state machine. */
    private val helper = FullscreenServeHelper<RewardedAd>(
        adm = adm,
        serverExtras = serverExtras,
        logger = logger,
        pollForShow = { id ->
            PreloaderHolder.get()?.pollForShow(id) as? RewardedAd
        },
        emit = this,
        fallbackGraceMs = fallbackGraceMs,
        dispatcher = dispatcher
    )

    /**
     * The helper reports the outcome through onLoaded or onError.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        helper.load()
    }

    override fun show(params: CloudXAdapterShowParams) {
        // With no ad to show, NOT_READY is reported and nothing is presented.
        val ad = helper.pollForShow() ?: run {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded not ready"
                )
            )
            return
        }
        // Callbacks are set before show so that no early event is missed.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() = onDisplayed()
            override fun onAdClicked() = onClicked()
            // The platform impression only starts the fallback timer. The revenue impression comes
            // from onImpressionPaid.
            override fun onAdImpression() = helper.scheduleFallbackImpression()
            // The spent ad is released with cancelFallback = false, so a fallback impression that
            // is still pending can fire after the ad closes.
            override fun onAdDismissedFullScreenContent() {
                onHidden()
                // Drop the spent ad so it can be collected.
                releaseSpentAd(cancelFallback = false)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                onError(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        "show failed: ${error.message}"
                    )
                )
                // A failed show releases the ad the same way, leaving any pending fallback
                // running.
                releaseSpentAd(cancelFallback = false)
            }
        }
        // Paid events go to the helper, which emits the revenue impression.
        ad.setOnPaidEventListener { adValue ->
            helper.onImpressionPaid(adValue)
        }
        // The listener gets the configured reward and ignores the platform's reward item.
        ad.show(params.activity) { _ ->
            // RewardItem callback — we publish the configured
            // [CloudXReward] regardless of the platform reward item.
            listener?.onUserRewarded(reward)
        }
    }

    /**
     * Readiness is read from the helper, never stored here.
     */
    override val isAdReady: Boolean get() = helper.isAdReady

    /** Detaches callbacks from the spent ad and releases it from the helper. */
    private fun releaseSpentAd(cancelFallback: Boolean = true) {
        // The spent ad's callbacks are cleared while helper.ad is still set, which is why this
        // runs before the helper releases the ad.
        helper.ad?.fullScreenContentCallback = null
        helper.ad?.setOnPaidEventListener(null)
        helper.releaseSpentAd(cancelFallback)
    }

    override fun destroy() {
        // Here the fallback is cancelled, so no impression is emitted after teardown.
        releaseSpentAd(cancelFallback = true)
        helper.destroy()
        listener = null
    }

    /**
     * These FullscreenEmit hooks do nothing once destroy has nulled the listener.
     */
    override fun onLoaded() {
        listener?.onAdLoaded(Bundle.EMPTY)
    }
    override fun onDisplayed() {
        listener?.onAdDisplayed()
    }
    override fun onImpression(extras: Bundle?) {
        listener?.onAdImpression(extras)
    }
    override fun onClicked() {
        listener?.onAdClicked()
    }
    override fun onHidden() {
        listener?.onAdHidden()
    }
    override fun onError(error: CloudXError) {
        listener?.onAdError(error)
    }

    /**
     * Injects an ad directly into the helper, bypassing the preloader.
     */
    @androidx.annotation.VisibleForTesting
    internal fun setAdForTest(value: RewardedAd) {
        helper.setAdForTest(value)
    }
}
