package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd

import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.sdk.CloudXLogger

/** Tells [callbacks] whether [loader] loaded or failed. */
internal open class LoadAdListener<T>(
    private val callbacks: AdLoadCallbacks<in T>,
    private val loader: WaterfallAdLoader<T>,
) : AdListener() {
    override fun onAdLoaded() = callbacks.onLoaded(loader)
    override fun onAdFailedToLoad(error: LoadAdError) = callbacks.onFailed(loader, error)
}

/** A prefetched native ad; its loader's AdListener fires [onImpression] and [onClick]. */
internal class GwNativeAd(val ad: NativeAd) {
    var onImpression: () -> Unit = {}
    var onClick: () -> Unit = {}
}

internal class GwNativeAdLoader(private val context: Context, private val adUnitId: String) : WaterfallAdLoader<GwNativeAd> {
    var ad: GwNativeAd? = null

    override fun load(callbacks: AdLoadCallbacks<in GwNativeAd>) {
        val listener = object : LoadAdListener<GwNativeAd>(callbacks, this) {
            override fun onAdImpression() { ad?.onImpression?.invoke() }
            override fun onAdClicked() { ad?.onClick?.invoke() }
        }
        NativeAd.load(context, adUnitId, AdRequest.Builder().setRequestAgent("cloudx").build(), listener) {
            ad = GwNativeAd(it)
            callbacks.onLoaded(this)
        }
    }

    override fun destroy() { ad?.ad?.destroy() }

    /** The AdListener keeps firing the served wrapper's lambdas. */
    override fun detachForServe() {}
}

/** Keeps one loaded ad per provisioned banner and native ad unit for the adapters to take. */
internal class GooglePrefetchWorker(
    private val context: Context,
    private val bannerIds: List<String>,
    nativeIds: List<String>,
    private val logger: CloudXLogger,
) {
    private class Slot(val loader: WaterfallAdLoader<*>) { var ad: Any? = null }

    private val ids = bannerIds + nativeIds
    private val slots = HashMap<String, Slot>()

    fun start() = ids.forEach(::prefetch)

    fun hasAdUnit(id: String) = id in ids

    /** Hands over [id]'s loaded ad, detached from its load listener, and prefetches the next; null when none is ready. */
    fun <T> acquireForLoad(id: String, type: Class<T>): T? {
        val slot = slots[id] ?: return null.also { prefetch(id) }
        val ad = slot.ad?.takeIf(type::isInstance) ?: return null
        slot.loader.detachForServe()
        prefetch(id)
        return type.cast(ad)
    }

    private fun prefetch(id: String) {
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
                if (slots[id] === slot) slots.remove(id)
            }
        })
    }
}
