/*
 * Serves a native ad that a prefetch worker has already loaded, and never starts a fresh network
 * load. load checks that the server-extras ad unit id is present, equals adm, and is known to the
 * running worker before it takes a cached GwNativeAd. It then wires the ad's impression, click and
 * paid-event hooks to the listener and reports the ad as loaded. The impression fallback and the
 * paid-event listener share one ImpressionLatch. destroy cancels the latch and scope, destroys the
 * held ad and drops the listener, so later callbacks go nowhere.
 */
package io.cloudx.adapter.googlewaterfall

import android.content.Context
import android.os.Bundle

import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.adapter.googlewaterfall.prefetch.GwNativeAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Native-path adapter for the GoogleWaterfall CloudX adapter. Serves
 * pre-fetched [com.google.android.gms.ads.nativead.NativeAd]s from the
 * prefetch worker and surfaces them through
 * [CloudXNativeAdAdapterListener.onNativeAdLoaded].
 */
internal class GoogleWaterfallNativeAdapter(
    private val context: Context,
    private val adm: String,
    private val serverExtras: Bundle,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    /** Fallback grace window for the impression fallback path. */
    private val fallbackGraceMs: Long = 250L,
    /** Test seam for the impression-fallback timekeeping scope. */
    dispatcher: CoroutineDispatcher = Dispatchers.Main
) : CloudXNativeAdAdapter() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The scope lives until
     * destroy cancels it.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    /**
     * The same latch is reached from the onImpression fallback and from the paid-event listener,
     * so the two impression paths act on one shared state.
     */
    private val impressionLatch = ImpressionLatch(scope, fallbackGraceMs)

    /**
     * Cached [GwNativeAd] wrapper after a successful load. Null
     * until a cached ad is served; cleared on [destroy].
     */
    private var wrapper: GwNativeAd? = null

    /**
     * Native-path SHOW waterfall. Takes a pre-loaded [GwNativeAd]
     * from [WorkerHolder] and emits [CloudXNativeAdAdapterListener.onNativeAdLoaded].
     * On a cache miss, fails with [CloudXErrorCode.ADAPTER_NO_FILL]
     * instead of loading a new ad.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        // A null or blank id fails fast, before any worker lookup.
        val adUnitId = getAdUnitId(serverExtras)
        if (adUnitId.isNullOrBlank()) {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Google Ads ad_unit_id is null or empty"
                )
            )
            return
        }

        // The match must be exact: adm "x" with ad_unit_id "y" is rejected even though both are
        // non-blank.
        if (adm != adUnitId) {
            logger.w("Native.load adm/serverExtras mismatch: adm=$adm ad_unit_id=$adUnitId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Bid adm $adm does not match server ad_unit_id $adUnitId"
                )
            )
            return
        }

        // Null here means no prefetch worker is running, which is reported as not-initialized
        // rather than no-fill.
        val worker = WorkerHolder.get()
        if (worker == null) {
            logger.w("Native.load called but no GooglePrefetchWorker running")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "GooglePrefetchWorker not running"
                )
            )
            return
        }
        // An id the worker does not know counts as bad server extras, not as an empty cache.
        if (!worker.hasAdUnit(adUnitId)) {
            logger.w("Native.load unknown ad_unit_id=$adUnitId (not provisioned)")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "ad_unit_id $adUnitId not provisioned for prefetch"
                )
            )
            return
        }

        // A null result ends with NO_FILL, so a cache miss never triggers a live load.
        val cached = worker.acquireForLoad(adUnitId, GwNativeAd::class.java)
        if (cached == null) {
            logger.d("Native cache miss for $adUnitId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError(
                    "No cached fill for $adUnitId"
                )
            )
            return
        }
        logger.d("Native cache HIT for $adUnitId")
        // Kept so destroy can release the ad.
        wrapper = cached
        // The platform impression only schedules a fallback. After fallbackGraceMs it emits an
        // impression with an empty bundle unless the paid-event path cancels it first.
        cached.onImpression = {
            impressionLatch.scheduleFallback {
                logger.w(
                    "ILRD OnPaidEvent did not fire within ${fallbackGraceMs}ms; " +
                        "emitting fallback impression. " +
                        "Verify ILRD is enabled on the AdMob account."
                )
                listener?.onAdImpression(Bundle.EMPTY)
            }
        }
        cached.onClick = {
            listener?.onAdClicked()
        }
        // Revenue is reported only when win() returns true, and the pending fallback is cancelled
        // before the revenue bundle is emitted.
        cached.ad.setOnPaidEventListener { adValue ->
            if (impressionLatch.win()) {
                impressionLatch.cancel()
                listener?.onAdImpression(revenueBundle(adValue, adm))
            }
        }
        // This is sent last, after every hook is wired, so events from the ad after this point
        // reach the listener.
        listener?.onNativeAdLoaded(GoogleWaterfallCloudXNativeAd(cached.ad, logger))
    }

    override fun destroy() {
        // The latch is cancelled before the scope, so no scheduled fallback outlives teardown.
        impressionLatch.cancel()
        scope.cancel()
        wrapper?.ad?.destroy()
        wrapper = null
        listener = null
    }
}
