/*
 * Maps each supported full-screen format onto its GMA preloader object, so the rest of the adapter
 * can drive preloading through one GmaPreloaderFacade interface. Each lambda passes its key,
 * config and callback unchanged to a static SDK method. Preload state therefore lives in the SDK
 * for each format, not in the facade, and two facades for the same format see the same keys.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.appopen.AppOpenAdPreloader
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader
import com.google.android.gms.ads.rewarded.RewardedAdPreloader

import io.cloudx.adapter.googlecommon.GmaPreloaderFacade

/**
 * Legacy (`*AdPreloader`) GMA SDK facades for interstitial, rewarded, and
 * App Open.
 *
 * All three preloader APIs are identical in shape except for the object name,
 * so the facades delegate to parameterized [LegacyPreloaderFacade] instances
 * built from small adapter lambdas.
 */

fun interstitialPreloaderFacade(): GmaPreloaderFacade =
    LegacyPreloaderFacade(
        startFn = { key, config, callback ->
            InterstitialAdPreloader.start(key, config, callback)
        },
        isAdAvailableFn = { key ->
            InterstitialAdPreloader.isAdAvailable(key)
        },
        pollAdFn = { key ->
            InterstitialAdPreloader.pollAd(key)
        },
        destroyFn = { key ->
            InterstitialAdPreloader.destroy(key)
        },
        destroyAllFn = {
            InterstitialAdPreloader.destroyAll()
        }
    )

/**
 * Rewarded counterpart: destroyAllFn calls RewardedAdPreloader.destroyAll(), which clears every
 * rewarded key in the SDK, including keys started through another facade.
 */
fun rewardedPreloaderFacade(): GmaPreloaderFacade =
    LegacyPreloaderFacade(
        startFn = { key, config, callback ->
            RewardedAdPreloader.start(key, config, callback)
        },
        isAdAvailableFn = { key -> RewardedAdPreloader.isAdAvailable(key) },
        pollAdFn = { key -> RewardedAdPreloader.pollAd(key) },
        destroyFn = { key -> RewardedAdPreloader.destroy(key) },
        destroyAllFn = { RewardedAdPreloader.destroyAll() }
    )

/**
 * App Open counterpart, wired to AppOpenAdPreloader with the same five operations.
 */
fun appOpenPreloaderFacade(): GmaPreloaderFacade =
    LegacyPreloaderFacade(
        startFn = { key, config, callback ->
            AppOpenAdPreloader.start(key, config, callback)
        },
        isAdAvailableFn = { key -> AppOpenAdPreloader.isAdAvailable(key) },
        pollAdFn = { key -> AppOpenAdPreloader.pollAd(key) },
        destroyFn = { key -> AppOpenAdPreloader.destroy(key) },
        destroyAllFn = { AppOpenAdPreloader.destroyAll() }
    )
