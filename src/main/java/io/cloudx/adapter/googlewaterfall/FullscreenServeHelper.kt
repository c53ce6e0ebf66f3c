package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import com.google.android.gms.ads.AdValue

import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** What a fullscreen adapter reports to its listener. */
internal interface FullscreenEmit {
    fun onLoaded()
    fun onDisplayed()
    fun onImpression(extras: Bundle?)
    fun onClicked()
    fun onHidden()
    fun onError(error: CloudXError)
}

/** SHOW-only state of a fullscreen adapter: the preloaded ad it took and its single impression. */
internal class FullscreenServeHelper<T : Any>(
    private val adm: String,
    private val serverExtras: Bundle,
    private val logger: CloudXLogger,
    pollForShow: (String) -> T?,
    private val emit: FullscreenEmit,
    fallbackGraceMs: Long,
    dispatcher: CoroutineDispatcher,
) {
    private val poll = pollForShow
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    private val latch = ImpressionLatch(scope, fallbackGraceMs)

    var ad: T? = null
        private set

    val isAdReady get() = ad != null

    fun load() {
        adUnitError(adm, serverExtras)?.let { return emit.onError(it) }
        ad = poll(adm) ?: return emit.onError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("No preloaded ad for $adm"))
        logger.d("Took preloaded ad for $adm")
        emit.onLoaded()
    }

    /** The loaded ad to show, or null. */
    fun pollForShow() = ad

    fun scheduleFallbackImpression() = latch.scheduleFallback { emit.onImpression(Bundle.EMPTY) }

    fun onImpressionPaid(adValue: AdValue) {
        if (latch.win()) {
            latch.cancel()
            emit.onImpression(revenueBundle(adValue, adm))
        }
    }

    fun releaseSpentAd(cancelFallback: Boolean) {
        if (cancelFallback) latch.cancel()
        ad = null
    }

    fun destroy() {
        latch.cancel()
        scope.cancel()
        ad = null
    }

    fun setAdForTest(value: T) {
        ad = value
    }
}
