package io.cloudx.sdk.internal.initialization

import android.content.Context

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.bid.BidTokenCollector
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.BidTokenStore
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

class InitializationService(val adapterService: AdapterService = AdapterService()) {
    companion object {
        /** Builds the collector over [adapterBidRequestExtrasProviders]; [tokenRefiller] refills through it. */
        fun buildBidTokenCollector(
            config: Config,
            appContext: Context,
            adapterReadiness: AdapterReadinessRegistry,
            metricsTelemetryTracker: MetricsTelemetryTracker,
            bidTokenStore: BidTokenStore,
            bidTokenCoalescer: BidTokenCollectionCoalescer,
            tokenRefiller: BidTokenRefiller,
            extrasTimeoutMsFor: (AdNetwork) -> Long,
            sessionTokenTarget: Pair<String, CloudXAdFormat>?,
            adapterBidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
        ) = BidTokenCollector(
            appContext, adapterReadiness, metricsTelemetryTracker, bidTokenStore, bidTokenCoalescer,
            extrasTimeoutMsFor, sessionTokenTarget, adapterBidRequestExtrasProviders,
        ).also { tokenRefiller.collector = it }
    }
}
