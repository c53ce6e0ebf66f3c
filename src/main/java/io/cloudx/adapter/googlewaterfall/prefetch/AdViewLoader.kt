package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.OnPaidEventListener

import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.sdk.CloudXLogger

/**
 * Waterfall loader for the view-based Google ad formats (`BaseAdView`).
 *
 * Loads the ad with a request from [requestFactory] (by default a plain
 * AdRequest tagged with the "cloudx" request agent) and logs paid events.
 */
internal class AdViewLoader(
    private val adView: BaseAdView,
    private val logger: CloudXLogger,
    private val requestFactory: () -> AdRequest = { AdRequest.Builder().setRequestAgent("cloudx").build() }
) : WaterfallAdLoader<BaseAdView> {

    override fun load(callbacks: AdLoadCallbacks<in BaseAdView>) {
        // Installed before loadAd so no load result can arrive before the callbacks are wired.
        adView.adListener = LoadAdListener(
            callbacks = callbacks,
            loader = this
        )
        // Paid events are only logged here and never reach the load callbacks.
        adView.onPaidEventListener = OnPaidEventListener { adValue ->
            logger.d(
                "[${adView.adUnitId}] OnPaidEvent " +
                    "valueMicros=${adValue.valueMicros} currency=${adValue.currencyCode} " +
                    "precision=${adValue.precisionType}"
            )
        }
        // A fresh request is built on every load call.
        adView.loadAd(requestFactory())
    }

    override fun pause() {
        // Failures are logged, not propagated.
        runCatching { adView.pause() }.onFailure {
            logger.w("[${adView.adUnitId}] pause failed: ${it.message}")
        }
    }

    override fun resume() {
        // Like pause, failures are logged and never rethrown.
        runCatching { adView.resume() }.onFailure {
            logger.w("[${adView.adUnitId}] resume failed: ${it.message}")
        }
    }

    override fun destroy() {
        // Detach runs in runCatching so a failure here still lets destroy() run, and no listener
        // events reach the load callbacks after destroy.
        runCatching { adView.adListener = NoOpAdListener }
            .onFailure { logger.w("[${adView.adUnitId}] destroy detach failed: ${it.message}") }
        adView.destroy()
    }

    /**
     * Hand-off: replaces the load-phase listener with an inert one so it stops
     * forwarding events to the load callbacks.
     */
    override fun detachForServe() {
        runCatching { adView.adListener = NoOpAdListener }
            .onFailure { logger.w("[${adView.adUnitId}] detachForServe failed: ${it.message}") }
    }

    private companion object {
        /** Inert AdListener installed after hand-off or on destroy. */
        val NoOpAdListener: AdListener = object : AdListener() {}
    }
}
