package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.LoadAdError

import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Serves the worker's prefetched banner view for its `ad_unit_id` (checked as the native adapter
 * does). One impression: the paid event's, with revenue, or a fallback after [fallbackGraceMs].
 */
internal class GoogleWaterfallBannerAdapter(
    private val adm: String,
    private val serverExtras: Bundle,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
    fallbackGraceMs: Long = 250L,
) : CloudXAdViewAdapter() {
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val latch = ImpressionLatch(scope, fallbackGraceMs)
    private var view: BaseAdView? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val worker = WorkerHolder.get()
        val error = adUnitError(adm, serverExtras) ?: when {
            worker == null -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("GooglePrefetchWorker not running")
            !worker.hasAdUnit(adm) ->
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("ad_unit_id $adm not provisioned for prefetch")
            else -> null
        }
        val v = if (error == null) worker!!.acquireForLoad(adm, BaseAdView::class.java) else null
        if (v == null) {
            logger.w("Banner.load failed for $adm: ${error?.message ?: "cache miss"}")
            listener?.onAdError(error ?: CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("No cached fill for $adm"))
            return
        }
        view = v
        v.adListener = object : AdListener() {
            override fun onAdImpression() = latch.scheduleFallback { listener?.onAdImpression(Bundle.EMPTY) }
            override fun onAdClicked() {
                listener?.onAdClicked()
            }
            override fun onAdFailedToLoad(error: LoadAdError) {
                listener?.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(error.message))
            }
        }
        v.setOnPaidEventListener { adValue ->
            if (latch.win()) {
                latch.cancel()
                listener?.onAdImpression(revenueBundle(adValue, adm))
            }
        }
        listener?.onAdLoaded(v)
    }

    override fun destroy() {
        latch.cancel()
        scope.cancel()
        view?.destroy()
        view = null
        listener = null
    }
}
