/*
 * Runs the adapter stage of initialization by passing the configured bidders to the adapter
 * service and returning its result unchanged. Two callbacks are attached to that call. When the
 * factories resolve, the shared seam first receives the extras providers and a newly built token
 * collector, and only then does the caller's own callback run. When a network's SDK initialization
 * starts, that network is forwarded to the prefetcher. The seam is the only state this code
 * writes.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.bid.BidTokenPrefetcher
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.BidTokenStore
import io.cloudx.sdk.internal.config.AppLovinInitializationConfig
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult

/**
 * Resolves and initializes the adapters for the configured bidders. Once the adapter factories
 * are resolved, the bid-token collector is wired into [BidTokenWiringSeam]; each network's init
 * trigger is forwarded to the [BidTokenPrefetcher].
 */
internal suspend fun InitializationService.adapterJob(
    appContext: Context,
    appLovinConfig: AppLovinInitializationConfig,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    eventTelemetryTracker: EventTelemetryTracker,
    adapterReadiness: AdapterReadinessRegistry,
    testModeEnabled: Boolean,
    bidTokenSeam: BidTokenWiringSeam,
    onAdapterFactoriesResolved: (AdapterFactories) -> Unit,
    config: Config,
    bidTokenStore: BidTokenStore,
    bidTokenCoalescer: BidTokenCollectionCoalescer,
    tokenRefiller: BidTokenRefiller,
    extrasTimeoutMsFor: (AdNetwork) -> Long,
    sessionTokenTarget: Pair<String, CloudXAdFormat>?,
    bidTokenPrefetcher: BidTokenPrefetcher,
): CXResult<AdapterFactories> = adapterService.resolveAndInitialize(
    appContext = appContext,
    bidders = appLovinConfig.bidders,
    metricsTelemetryTracker = metricsTelemetryTracker,
    eventTelemetryTracker = eventTelemetryTracker,
    adapterReadiness = adapterReadiness,
    testModeEnabled = testModeEnabled,
    onAdapterFactoriesResolved = { factories ->
        wireBidTokenCollector(
            bidTokenSeam = bidTokenSeam,
            onAdapterFactoriesResolved = onAdapterFactoriesResolved,
            config = config,
            appContext = appContext,
            adapterReadiness = adapterReadiness,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenStore = bidTokenStore,
            bidTokenCoalescer = bidTokenCoalescer,
            tokenRefiller = tokenRefiller,
            extrasTimeoutMsFor = extrasTimeoutMsFor,
            sessionTokenTarget = sessionTokenTarget,
            factories = factories,
        )
    },
    onSdkInitTriggered = { network -> notifyPrefetchTriggered(bidTokenPrefetcher, network) },
)

/**
 * Body of the factories-resolved callback. It assigns the seam's fields outright, so any repeated
 * invocation replaces the providers and collector from an earlier one.
 */
private fun InitializationService.wireBidTokenCollector(
    bidTokenSeam: BidTokenWiringSeam,
    onAdapterFactoriesResolved: (AdapterFactories) -> Unit,
    config: Config,
    appContext: Context,
    adapterReadiness: AdapterReadinessRegistry,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    bidTokenStore: BidTokenStore,
    bidTokenCoalescer: BidTokenCollectionCoalescer,
    tokenRefiller: BidTokenRefiller,
    extrasTimeoutMsFor: (AdNetwork) -> Long,
    sessionTokenTarget: Pair<String, CloudXAdFormat>?,
    factories: AdapterFactories,
) {
    // The seam and the collector below both read factories.adapterBidRequestExtrasProviders, so
    // they use providers from the same resolution.
    bidTokenSeam.providers = factories.adapterBidRequestExtrasProviders
    // The collector is built through the class name rather than on the receiver. It combines
    // config, readiness, store, coalescer, refiller, per-network extras timeouts and the optional
    // session token target, and a null target is passed through as is.
    bidTokenSeam.collector = InitializationService.buildBidTokenCollector(
        config = config,
        appContext = appContext,
        adapterReadiness = adapterReadiness,
        metricsTelemetryTracker = metricsTelemetryTracker,
        bidTokenStore = bidTokenStore,
        bidTokenCoalescer = bidTokenCoalescer,
        tokenRefiller = tokenRefiller,
        extrasTimeoutMsFor = extrasTimeoutMsFor,
        sessionTokenTarget = sessionTokenTarget,
        adapterBidRequestExtrasProviders = factories.adapterBidRequestExtrasProviders,
    )

    // This runs after both seam fields are set, so the caller's callback can rely on a populated
    // seam. Calling it earlier would let that code see an unset or stale collector.
    onAdapterFactoriesResolved(factories)
}

/**
 * Adapts the onSdkInitTriggered callback to the prefetcher for whichever network the adapter
 * service reports.
 */
private fun notifyPrefetchTriggered(
    bidTokenPrefetcher: BidTokenPrefetcher,
    network: AdNetwork,
) {
    bidTokenPrefetcher.onInitTriggered(network)
}
