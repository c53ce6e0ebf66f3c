package io.cloudx.sdk.internal.bid

import android.content.Context

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.initialization.BidTokenWiringSeam
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.ThreadUtils

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import java.util.concurrent.ConcurrentHashMap

/** The latest bid token of each network. */
class BidTokenStore {
    private val tokens = ConcurrentHashMap<AdNetwork, Map<String, String>>()
    fun get(network: AdNetwork): Map<String, String>? = tokens[network]
    fun put(network: AdNetwork, token: Map<String, String>) { tokens[network] = token }
}

/** Keeps one collection in flight per network; a second caller waits for the running one instead. */
class BidTokenCollectionCoalescer {
    private val inFlight = ConcurrentHashMap<AdNetwork, CompletableDeferred<Unit>>()

    suspend fun coalesce(network: AdNetwork, collect: suspend () -> Unit) {
        val mine = CompletableDeferred<Unit>()
        inFlight.putIfAbsent(network, mine)?.let { return it.await() }
        try { collect() } finally { inFlight.remove(network); mine.complete(Unit) }
    }
}

/**
 * Asks a ready adapter's extras provider for its token for [sessionTokenTarget]'s format, within
 * the network's timeout, and stores what it answers.
 */
class BidTokenCollector(
    private val appContext: Context,
    private val adapterReadiness: AdapterReadinessRegistry,
    private val metrics: MetricsTelemetryTracker,
    private val store: BidTokenStore,
    private val coalescer: BidTokenCollectionCoalescer,
    private val extrasTimeoutMsFor: (AdNetwork) -> Long,
    private val sessionTokenTarget: Pair<String, CloudXAdFormat>?,
    private val providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
) {
    suspend fun collect(network: AdNetwork) {
        val provider = providers[network] ?: return
        val format = sessionTokenTarget?.second ?: return
        coalescer.coalesce(network) {
            if (adapterReadiness.await(network) != AdapterInitOutcome.Ready) return@coalesce
            val token = withTimeoutOrNull(extrasTimeoutMsFor(network)) { provider.invoke(appContext, format) }
            metrics.track("bid_token", mapOf("network" to network.networkName, "collected" to (token != null)))
            token?.let { store.put(network, it) }
        }
    }
}

/** Collects the given networks' tokens again, e.g. after an auction used them. */
class BidTokenRefiller(private val scope: CoroutineScope = ThreadUtils.createMainScope("BidTokenRefiller")) {
    var collector: BidTokenCollector? = null

    fun refill(networks: Collection<AdNetwork>) {
        val c = collector ?: return
        networks.forEach { scope.launch { c.collect(it) } }
    }
}

/** Collects a network's token as soon as its initialization is triggered and the collector is wired. */
class BidTokenPrefetcher(
    private val seam: BidTokenWiringSeam,
    private val scope: CoroutineScope = ThreadUtils.createMainScope("BidTokenPrefetcher"),
) {
    fun onInitTriggered(network: AdNetwork) {
        scope.launch { seam.awaitCollector().collect(network) }
    }
}
