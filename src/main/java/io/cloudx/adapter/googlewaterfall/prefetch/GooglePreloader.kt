package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration

import io.cloudx.adapter.googlecommon.GmaPreloaderFacade
import io.cloudx.sdk.CloudXLogger

internal class LegacyPreloaderFacade(
    private val startFn: (String, PreloadConfiguration, PreloadCallbackV2) -> Boolean,
    private val isAdAvailableFn: (String) -> Boolean,
    private val pollAdFn: (String) -> Any?,
    private val destroyFn: (String) -> Unit,
    private val destroyAllFn: () -> Unit,
) : GmaPreloaderFacade {
    override fun start(key: String, config: PreloadConfiguration, callback: PreloadCallbackV2) = startFn(key, config, callback)
    override fun isAdAvailable(key: String) = isAdAvailableFn(key)
    override fun pollAd(key: String) = pollAdFn(key)
    override fun destroy(key: String) = destroyFn(key)
    override fun destroyAll() = destroyAllFn()
}

/** Preloads each provisioned interstitial, rewarded and app-open unit, its id as the preload key. */
internal class GooglePreloader(
    interstitialIds: List<String>,
    rewardedIds: List<String>,
    appOpenIds: List<String>,
    private val logger: CloudXLogger,
) {
    private val facades = interstitialIds.associateWith { interstitialPreloaderFacade() } +
        rewardedIds.associateWith { rewardedPreloaderFacade() } +
        appOpenIds.associateWith { appOpenPreloaderFacade() }

    private val callback = object : PreloadCallbackV2() {
        override fun onAdFailedToPreload(preloadId: String, error: AdError) = logger.w("Preload of $preloadId failed: ${error.message}")
    }

    fun start() = facades.forEach { (id, facade) -> start(id, facade) }

    /** Takes [id]'s preloaded ad, or null, and restarts its preload so the next show has one. */
    fun pollForShow(id: String): Any? {
        val facade = facades[id] ?: return null
        return facade.pollAd(id).also {
            facade.destroy(id)
            start(id, facade)
        }
    }

    private fun start(id: String, facade: GmaPreloaderFacade) =
        facade.start(id, PreloadConfiguration.Builder(id).build(), callback)
}
