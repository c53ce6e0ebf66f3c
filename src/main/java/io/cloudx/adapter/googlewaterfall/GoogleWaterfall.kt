/*
 * Implements the google_waterfall adapters, which serve ads loaded ahead of time instead of
 * requesting one per bid. Initialize reads per-format ad unit id lists from the init extras and
 * installs a prefetch worker (banner, native) and a preloader (interstitial, rewarded, app open)
 * in process-wide holders, and later loads take their ad from those holders. Each load first
 * requires the bid's adm to equal the ad_unit_id server extra. Impressions pass through an
 * ImpressionLatch: either the paid event reports with revenue extras, or a fallback after a grace
 * delay reports with empty extras, and only the first of the two counts.
 */
package io.cloudx.adapter.googlewaterfall

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.*
import com.google.android.gms.ads.nativead.NativeAd
import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.adapter.googlewaterfall.prefetch.GooglePrefetchWorker
import io.cloudx.adapter.googlewaterfall.prefetch.GooglePreloader
import io.cloudx.sdk.*
import io.cloudx.sdk.CloudXErrorCode.*
import io.cloudx.sdk.adapter.*
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.WIRE_ERROR_CODE_KEY
import kotlinx.coroutines.*

private fun log(part: String) = CXLogger.forComponent("GoogleWaterfall$part")

/** Starts the prefetch worker and the preloader for the ad unit ids of the init extras. */
internal object Initializer : CloudXAdapterInitializer {
    // onComplete(null) follows start() at once, so initialization counts as done before any
    // prefetch or preload has finished; a banner load made that early finds no loaded view and
    // reports no fill.
    override fun initialize(context: Context, extras: Bundle, testMode: Boolean, onComplete: (CloudXError?) -> Unit) {
        // A missing key yields an empty list, e.g. no "banner_ad_unit_ids" means no banner is
        // prefetched.
        fun ids(format: String) = extras.getStringArrayList("${format}_ad_unit_ids").orEmpty()
        // A second initialize replaces the held worker and preloader with new ones.
        WorkerHolder.install(GooglePrefetchWorker(context, ids("banner"), ids("native"), log("Prefetch")).apply { start() })
        PreloaderHolder.install(GooglePreloader(ids("interstitial"), ids("rewarded"), ids("app_open"), log("Preload")).apply { start() })
        onComplete(null)
    }
}

internal object NativeAdFactory : CloudXNativeAdapterFactory {
    override fun create(params: CloudXNativeAdapterParams): CloudXNativeAdAdapter =
        with(params) { GoogleWaterfallNativeAdapter(context, adm, bidAdapterExtras, listener, log("Native")) }
}

internal object RewardedAdFactory : CloudXRewardedAdapterFactory {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        with(params) { GoogleWaterfallRewardedAdapter(adm, bidAdapterExtras, reward, listener, log("Rewarded")) }
}

internal object AdViewAdFactory : CloudXAdViewAdapterFactory {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter =
        with(params) { GoogleWaterfallBannerAdapter(adm, bidAdapterExtras, listener, log("Banner")) }
}

internal object WorkerHolder {
    @Volatile private var w: GooglePrefetchWorker? = null
    fun get() = w
    fun install(v: GooglePrefetchWorker?) { w = v }
}

internal object PreloaderHolder {
    @Volatile private var p: GooglePreloader? = null
    fun get() = p
    fun install(v: GooglePreloader?) { p = v }
}

internal fun getAdUnitId(serverExtras: Bundle) = serverExtras.getString("ad_unit_id")

/** The native adapter's checks of `ad_unit_id` and adm: their error, or null. */
internal fun adUnitError(adm: String, serverExtras: Bundle): CloudXError? {
    val id = getAdUnitId(serverExtras)
    // The else branch returns null before any error is built. E.g. adm "gw-native" with ad_unit_id
    // "gw-native" gives null, with "gw-feed" gives the mismatch message, and a missing or blank id
    // gives the empty message.
    return ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
        if (id.isNullOrBlank()) "Google Ads ad_unit_id is null or empty"
        else if (adm != id) "Bid adm $adm does not match server ad_unit_id $id"
        else return null
    )
}

/** The paid event's impression extras that the google waterfall adapters report. */
internal fun revenueBundle(adValue: AdValue, adUnitId: String) = Bundle().apply {
    // The value stays in micros; toRealizedRevenue divides by 1,000,000, so 1_250_000 becomes
    // 1.25.
    putLong("valueMicros", adValue.valueMicros)
    putString("currencyCode", adValue.currencyCode)
    putInt("precisionType", adValue.precisionType)
    putString("adUnitId", adUnitId)
}

internal class GoogleWaterfallCloudXNativeAd(val ad: NativeAd, private val logger: CloudXLogger) : CloudXNativeAd() {
    override val title get() = ad.headline
    override val body get() = ad.body
    override val callToAction get() = ad.callToAction

    override fun destroy() {
        logger.d("Native ad destroyed")
        ad.destroy()
    }
}

internal interface FullscreenEmit {
    fun onLoaded()
    fun onDisplayed()
    fun onImpression(extras: Bundle?)
    fun onClicked()
    fun onHidden()
    fun onError(error: CloudXError)
}

/** SHOW-only state of a fullscreen adapter: the preloaded ad it took and its one impression. */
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
    /**
     * SupervisorJob keeps the scope alive if one child fails; destroy cancels the scope and with
     * it any pending fallback.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    private val latch = ImpressionLatch(scope, fallbackGraceMs)
    var ad: T? = null
        private set
    val isAdReady get() = ad != null

    fun load() {
        // The adm check comes first, so a rejected bid never calls poll and takes nothing from the
        // preload.
        adUnitError(adm, serverExtras)?.let { return emit.onError(it) }
        // On a null poll the return happens before the assignment, so ad keeps whatever it held
        // before.
        ad = poll(adm) ?: return emit.onError(ADAPTER_NO_FILL.toCloudXError("No preloaded ad for $adm"))
        logger.d("Took preloaded ad for $adm")
        emit.onLoaded()
    }

    fun pollForShow() = ad

    /**
     * A new call replaces a pending fallback. Its empty extras carry no valueMicros, so that
     * impression reports no realized revenue.
     */
    fun scheduleFallbackImpression() = latch.scheduleFallback { emit.onImpression(Bundle.EMPTY) }

    fun onImpressionPaid(adValue: AdValue) {
        // win() comes before cancel: if the fallback already won, this paid event is dropped;
        // otherwise the pending fallback is cancelled and the revenue extras are reported.
        if (latch.win()) {
            latch.cancel()
            emit.onImpression(revenueBundle(adValue, adm))
        }
    }

    /**
     * With cancelFallback false, a scheduled fallback can still report the impression after the ad
     * is released.
     */
    fun releaseSpentAd(cancelFallback: Boolean) {
        if (cancelFallback) latch.cancel()
        ad = null
    }

    fun destroy() {
        latch.cancel()
        scope.cancel()
        ad = null
    }

    /**
     * Sets the ad without the adm check or a poll, which makes isAdReady true.
     */
    fun setAdForTest(value: T) {
        ad = value
    }
}

/** Serves the worker's prefetched banner view; one impression, as the native adapter. */
internal class GoogleWaterfallBannerAdapter(
    private val adm: String,
    private val serverExtras: Bundle,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXAdViewAdapter() {
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * GMA's impression only starts this 250 ms grace; a paid event inside it reports the
     * impression with revenue extras instead.
     */
    private val latch = ImpressionLatch(scope, 250L)
    private var view: BaseAdView? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val worker = WorkerHolder.get()
        // Checks run in order and the first error wins: adm against ad_unit_id, then a running
        // worker, then the id being provisioned for prefetch.
        val error = adUnitError(adm, serverExtras) ?: when {
            worker == null -> ADAPTER_NOT_INITIALIZED.toCloudXError("GooglePrefetchWorker not running")
            !worker.hasAdUnit(adm) -> ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("ad_unit_id $adm not provisioned for prefetch")
            else -> null
        }
        // error is null only with a non-null worker, so the !! holds. acquireForLoad gives null
        // when the slot has no loaded ad yet or the ad is not a BaseAdView.
        val v = if (error == null) worker!!.acquireForLoad(adm, BaseAdView::class.java) else null
        if (v == null) {
            logger.w("Banner.load failed for $adm: ${error?.message}")
            // Passing every check but getting no view is reported as ADAPTER_NO_FILL.
            listener?.onAdError(error ?: ADAPTER_NO_FILL.toCloudXError("No cached fill for $adm"))
            return
        }
        view = v
        v.adListener = object : AdListener() {
            override fun onAdImpression() = latch.scheduleFallback { listener?.onAdImpression(Bundle.EMPTY) }
            override fun onAdClicked() { listener?.onAdClicked() }
            override fun onAdOpened() { listener?.onAdExpanded() }
            override fun onAdClosed() { listener?.onAdCollapsed() }
            override fun onAdFailedToLoad(e: LoadAdError) {
                // The network's numeric error code rides in the extras under WIRE_ERROR_CODE_KEY.
                listener?.onAdError(ADAPTER_INTERNAL_ERROR.toCloudXError(e.message), Bundle().apply { putInt(WIRE_ERROR_CODE_KEY, e.code) })
            }
        }
        v.setOnPaidEventListener {
            if (latch.win()) {
                latch.cancel()
                listener?.onAdImpression(revenueBundle(it, adm))
            }
        }
        listener?.onAdLoaded(v)
    }

    /**
     * Clearing listener drops any event that arrives after destroy, since every call goes through
     * listener?.
     */
    override fun destroy() {
        latch.cancel()
        scope.cancel()
        view?.destroy()
        view = null
        listener = null
    }
}
