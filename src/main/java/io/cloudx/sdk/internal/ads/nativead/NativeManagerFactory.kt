/*
 * Turns one native ad unit's config into a NativeManager. Each call wires a fresh BidApi into an
 * AuctionCoordinator, passes that to a CXAdLoader, and wraps the loader in a NativeManager with
 * cache, concurrency and preload settings. For each winning bid, the loader's createLoadedAd
 * lambda builds a CloudXAd and a NativeAdapterWrapper. The wrapper gets no adapter yet, only a
 * lambda that calls createAdapter once it supplies its listener. The factory itself holds only the
 * application context and the shared trackers, feeds and adapter factories that every manager it
 * builds reuses.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.coordinator.resolveFillTtl
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/**
 * Holds app-wide dependencies shared by every manager it creates; only the optional realized-price
 * feed has a default, so all other collaborators must be supplied, and bidTokenRefiller may be
 * null.
 */
internal class NativeManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    /**
     * Realized-price feed. Optional.
     */
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    /**
     * Suspends the calling coroutine until the given network's adapter
     * has concluded its initialization.
     */
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
) {
    /**
     * Keeping the application context rather than the caller's context means the BidApi, notifiers
     * and adapters built from it do not keep an Activity alive.
     */
    private val appContext: Context = context.applicationContext

    /**
     * The providers are lambdas rather than values, so placement and local adapter extras are read
     * each time an ad is created, not captured once when the manager is built.
     */
    fun createNativeManager(
        adUnit: Config.AdUnit.Native,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
        adapterLocalExtrasProvider: () -> Map<String, Any>,
    ): NativeManager {
        val adType = AdType.Native
        // Timeout and retry count come from this ad unit, so two native units can use different
        // bid limits against the same auction endpoint.
        val bidApi = BidApi(
            appContext, config.auctionEndpointUrl,
            adUnit.bidResponseTimeoutMillis, adUnit.bidRequestMaxRetries,
            eventTelemetryTracker, BidResponseOverrideLoaderFactory.create(appContext)
        )
        // Arbiter use is decided from both the global config and this ad unit, once, when the
        // coordinator is built.
        val auctionCoordinator = AuctionCoordinator(
            appKey, adUnit.id, adUnit.name, adType, bidSignalsProvider, pubBidRequestExtrasProvider,
            isArbiterEnabled = isArbiterEnabledFor(config, adUnit),
            bidApi = bidApi,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
        )
        // The loader calls createLoadedAd once per bid it tries to load; the returned LoadedAd
        // pairs the wrapper with the same CloudXAd instance the wrapper reports, so both sides
        // describe one ad.
        val cxAdLoader = CXAdLoader(
            placement = adUnit.id,
            placementName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adLoadTimeoutMs = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            sessionMetricsTracker = sessionMetricsTracker,
            createLoadedAd = { bidContext ->
                // Resolve the placement at ad-creation time so the CloudXAd carries it.
                val ad = bidContext.toCloudXAd(
                    adFormat = adType.toCloudXAdFormat(),
                    placement = placementProvider(),
                )
                val adWrapper = NativeAdapterWrapper(
                    ad = ad,
                    AdLifecycleTracker(
                        trackingContext = bidContext.toAdLifecycleTrackingContext(),
                        sessionMetricsTracker = sessionMetricsTracker,
                        eventTelemetryTracker = eventTelemetryTracker,
                        metricsTelemetryTracker = metricsTelemetryTracker,
                        realizedPriceFeed = realizedPriceFeed,
                    ),
                    bidPayload = bidContext.bidPayload,
                    isCloudXAd = bidContext.bid.adNetwork == AdNetwork.CloudX,
                    createAdapter = { cxAdNativeAdAdapterListener ->
                        createAdapter(
                            bidContext = bidContext,
                            localExtras = adapterLocalExtrasProvider(),
                            cxAdNativeAdAdapterListener,
                        )
                    },
                )
                LoadedAd(adWrapper, ad)
            },
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        )
        // cacheEnabled is a lambda and re-reads both flags on each call, whereas PreloadConfig's
        // adCacheGlobalEnabled is evaluated once here. For example, if the global cache is on but
        // this unit's flag is off, both are false. Preloading and its cache are always off for
        // native managers.
        return NativeManager(
            placement = adUnit.id,
            adLoader = cxAdLoader,
            cacheEnabled = { config.adCacheConfig.enabled && adUnit.adCacheEnabled },
            // Fill TTL defaults to one hour.
            cacheTtlMs = resolveFillTtl(adUnit.cacheTtlMs, 3_600_000L, 3_600_000L),
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            maxConcurrentLoads = resolveMaxConcurrentLoads(config, adUnit),
            preloadConfig = PreloadConfig(
                enabled = false,
                cacheEnabled = false,
                cacheCommitRateFloorPct = config.adCacheConfig.preloadCommitRateFloorPct,
                adCacheGlobalEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled,
                cacheTtlMs = resolveFillTtl(adUnit.cacheTtlMs, 3_600_000L, 3_600_000L)
            ),
        )
    }

    /**
     * Picks the adapter for the winning bid's network. It throws IllegalArgumentException when a
     * CloudX bid lacks a creative type, and IllegalStateException when a CloudX creative is not
     * NATIVE or when no native factory is registered for another network.
     */
    internal fun createAdapter(
        bidContext: BidContext,
        localExtras: Map<String, Any>,
        cxAdNativeAdAdapterListener: CloudXNativeAdAdapterListener,
    ): CloudXNativeAdAdapter = when (val net = bidContext.bid.adNetwork) {
        AdNetwork.CloudX -> {
            // The creative type is checked first because a CloudX bid with a null type cannot be
            // routed to any renderer.
            val creativeType = requireNotNull(bidContext.bid.creativeType) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            }
            // Only NATIVE creatives reach the built-in renderer; any other creative type on this
            // placement fails here rather than during rendering.
            check(creativeType == CreativeType.NATIVE) {
                "CloudX ${creativeType.name} creative on a native placement -- not renderable"
            }
            // CloudX bids skip the adapter factories entirely: the markup is handed to the
            // built-in renderer, with logging scoped to the ad unit and renderer metrics tagged
            // with the bid, auction id and Native ad type.
            CloudXRendererNativeAdapter(
                appContext = appContext,
                adm = bidContext.bid.adm,
                listener = cxAdNativeAdAdapterListener,
                logger = CXLogger.forAdUnit("CloudXRendererNative", bidContext.adUnitId),
                rendererTelemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker,
                    buildRendererTelemetryContext(
                        bid = bidContext.bid,
                        auctionId = bidContext.auctionId,
                        adType = AdType.Native.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
            )
        }
        else -> {
            // Factories are looked up by the bid's network; a network without a registered native
            // factory stops the load with a descriptive error instead of returning a null adapter.
            val factory = adapterFactories.nativeAds[net]
            checkNotNull(factory) {
                "No native ad adapter factory registered for '${net.networkName}'. " +
                        "Ensure the ${net.networkName} adapter module is included as a dependency " +
                        "and registers a native ad factory."
            }
            // The network label is the bid network's string form with a NativeAdapter suffix, and
            // the ad unit id serves as the instance id. Bid-supplied extras and publisher local
            // extras are passed separately so the adapter can tell them apart.
            factory.create(
                AdapterParamsFactory.createNativeParams(
                    context = appContext,
                    network = "${bidContext.bid.adNetwork}NativeAdapter",
                    instanceId = bidContext.adUnitId,
                    adm = bidContext.bid.adm,
                    bidAdapterExtras = bidContext.bid.adapterExtras,
                    localAdapterExtras = localExtras,
                    cxAdNativeAdAdapterListener = cxAdNativeAdAdapterListener,
                )
            )
        }
    }
}
