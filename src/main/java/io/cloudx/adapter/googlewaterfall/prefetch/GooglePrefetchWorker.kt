/*
 * Keeps ads loaded ahead of time for the google_waterfall adapters. For banner and native ids the
 * worker holds one slot per id with its loader and, once loaded, its ad; handing an ad out
 * replaces the slot and starts the next load. For interstitial, rewarded and app-open ids
 * GooglePreloader starts GMA preloading through one facade per id and restarts it after each poll.
 * LoadAdListener turns GMA's AdListener load results into AdLoadCallbacks calls.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context
import com.google.android.gms.ads.*
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.preload.*
import io.cloudx.adapter.googlecommon.*
import io.cloudx.sdk.CloudXLogger

internal open class LoadAdListener<T>(
    private val callbacks: AdLoadCallbacks<in T>,
    private val loader: WaterfallAdLoader<T>,
) : AdListener() {
    override fun onAdLoaded() = callbacks.onLoaded(loader)
    override fun onAdFailedToLoad(error: LoadAdError) = callbacks.onFailed(loader, error)
}

/** A prefetched native ad; its loader's AdListener fires [onImpression] and [onClick]. */
internal class GwNativeAd(val ad: NativeAd) {
    /**
     * No-ops until a serving adapter sets them, so events before that are dropped.
     */
    var onImpression: () -> Unit = {}
    var onClick: () -> Unit = {}
}

internal class GwNativeAdLoader(private val context: Context, private val adUnitId: String) : WaterfallAdLoader<GwNativeAd> {
    var ad: GwNativeAd? = null

    override fun load(callbacks: AdLoadCallbacks<in GwNativeAd>) {
        val listener = object : LoadAdListener<GwNativeAd>(callbacks, this) {
            // The lambdas are read when the event fires, so ones set after the load still receive
            // it.
            override fun onAdImpression() { ad?.onImpression?.invoke() }
            override fun onAdClicked() { ad?.onClick?.invoke() }
        }
        NativeAd.load(context, adUnitId, AdRequest.Builder().setRequestAgent("cloudx").build(), listener) {
            // The wrapper is stored before onLoaded, so the slot's callback reads a non-null ad.
            ad = GwNativeAd(it)
            callbacks.onLoaded(this)
        }
    }

    override fun destroy() { ad?.ad?.destroy() }

    /** The listener stays: it fires the served wrapper's lambdas. */
    override fun detachForServe() {}
}

/** Keeps one loaded ad per provisioned banner and native ad unit for the adapters. */
internal class GooglePrefetchWorker(
    private val context: Context,
    private val bannerIds: List<String>,
    nativeIds: List<String>,
    private val logger: CloudXLogger,
) {
    private class Slot(val loader: WaterfallAdLoader<*>) { var ad: Any? = null }
    /**
     * An id in both lists is prefetched as a banner, since prefetch checks bannerIds.
     */
    private val ids = bannerIds + nativeIds
    private val slots = HashMap<String, Slot>()

    fun start() = ids.forEach(::prefetch)

    fun hasAdUnit(id: String) = id in ids

    /** Hands over [id]'s ready ad, detached, or null; and prefetches the next. */
    fun <T> acquireForLoad(id: String, type: Class<T>): T? {
        // With no slot (never started, or removed after a failed load) this returns null and
        // starts a new prefetch for a later load.
        val slot = slots[id] ?: return null.also { prefetch(id) }
        // A slot whose load is still in flight, or whose ad is of another type, gives null and
        // starts nothing.
        val ad = slot.ad?.takeIf(type::isInstance) ?: return null
        slot.loader.detachForServe()
        // prefetch puts a new slot under id, so the handed-out ad leaves the map and is not handed
        // out twice.
        prefetch(id)
        return type.cast(ad)
    }

    private fun prefetch(id: String) {
        // Banner ids get an AdView, which is itself the stored ad; every other id loads a native
        // ad.
        val view = if (id in bannerIds) AdView(context).apply { adUnitId = id } else null
        val loader = view?.let { AdViewLoader(it, logger) } ?: GwNativeAdLoader(context, id)
        val slot = Slot(loader)
        slots[id] = slot
        loader.load(object : AdLoadCallbacks<Any> {
            override fun onLoaded(loader: WaterfallAdLoader<out Any>) {
                slot.ad = view ?: (loader as GwNativeAdLoader).ad
            }

            override fun onFailed(loader: WaterfallAdLoader<out Any>, error: LoadAdError) {
                logger.w("Prefetch of $id failed: ${error.message}")
                // Only the current slot is removed, so a late failure of a replaced loader leaves
                // the newer slot in place.
                if (slots[id] === slot) slots.remove(id)
            }
        })
    }
}

internal class LegacyPreloaderFacade(
    val startFn: (String, PreloadConfiguration, PreloadCallbackV2) -> Boolean,
    val isAdAvailableFn: (String) -> Boolean,
    val pollAdFn: (String) -> Any?,
    val destroyFn: (String) -> Unit,
    val destroyAllFn: () -> Unit,
) : GmaPreloaderFacade {
    override fun start(key: String, config: PreloadConfiguration, callback: PreloadCallbackV2) = startFn(key, config, callback)
    override fun isAdAvailable(key: String) = isAdAvailableFn(key)
    override fun pollAd(key: String) = pollAdFn(key)
    override fun destroy(key: String) = destroyFn(key)
    override fun destroyAll() = destroyAllFn()
}

/** Preloads each provisioned interstitial, rewarded and app-open unit, keyed by its id. */
internal class GooglePreloader(
    interstitialIds: List<String>,
    rewardedIds: List<String>,
    appOpenIds: List<String>,
    private val logger: CloudXLogger,
) {
    /**
     * Joining maps with + keeps the last entry for an id, so an id listed under two formats uses
     * the later format's facade.
     */
    private val facades = interstitialIds.associateWith { interstitialPreloaderFacade() } +
        rewardedIds.associateWith { rewardedPreloaderFacade() } + appOpenIds.associateWith { appOpenPreloaderFacade() }
    private val callback = object : PreloadCallbackV2() {
        // Failures are only logged; the id stays without a preloaded ad until its next poll
        // restarts it.
        override fun onAdFailedToPreload(preloadId: String, error: AdError) = logger.w("Preload of $preloadId failed: ${error.message}")
    }

    fun start() = facades.forEach(::start)

    /** Takes [id]'s preloaded ad, or null, and restarts its preload (a poll does not refill). */
    fun pollForShow(id: String): Any? {
        // An id outside the three lists gives null and starts nothing.
        val facade = facades[id] ?: return null
        return facade.pollAd(id).also {
            // The destroy and the new start run even when poll returned null.
            facade.destroy(id)
            start(id, facade)
        }
    }

    private fun start(id: String, facade: GmaPreloaderFacade) = facade.start(id, PreloadConfiguration.Builder(id).build(), callback)
}
