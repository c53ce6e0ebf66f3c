/*
 * Runs the auction, then tries its bids in the order the auction returns them until one loads. A
 * bid is skipped when its network's adapter init concluded as Failed. Otherwise its ad is built
 * and loaded under a time limit, and a failed ad is destroyed. The first ad that loads is
 * returned, and bids after it are never tried. When nothing loads, the last bid's error is
 * returned, or NO_FILL when there were no bids.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.*
import io.cloudx.sdk.internal.*
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.telemetry.*
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.*
import kotlinx.coroutines.withTimeoutOrNull

/** A wrapper of one bid's adapter: loads it, or drops it. */
interface AdWrapper {
    /**
     * The loader treats any non-Success result as a failure and destroys the wrapper.
     */
    suspend fun load(): CXResult<Unit>
    /**
     * The loader calls this when a load fails or times out.
     */
    fun destroy()
}

class LoadedAd<W : AdWrapper>(val adWrapper: W, val ad: CloudXAd)

fun BidContext.toAdLifecycleTrackingContext() =
    AdLifecycleTrackingContext(adUnitId, adType, bid.adNetwork.networkName, auctionId, bid.price)

/** Runs the auction, then loads its bids best first until one loads within [adLoadTimeoutMs]. */
class CXAdLoader<W : AdWrapper>(
    private val placement: String,
    private val placementName: String,
    private val auctionCoordinator: AuctionCoordinator,
    private val adLoadTimeoutMs: Long,
    private val eventTelemetryTracker: EventTelemetryTracker,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    private val adType: AdType,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val createLoadedAd: (BidContext) -> LoadedAd<W>,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
) {
    suspend fun load(): CXResult<LoadedAd<W>> {
        val bids = when (val r = auctionCoordinator.auction()) {
            is CXResult.Failure -> return r
            is CXResult.Success -> r.value
        }
        // Each loop pass overwrites this, so NO_FILL survives only when the bid list is empty.
        var error = CloudXErrorCode.NO_FILL.toCloudXError("No bids for $placementName")
        for (bid in bids) {
            val net = bid.bid.adNetwork
            // Suspends until the network's init concludes; only Failed skips the bid, so any other
            // outcome still tries it.
            val r = if (awaitAdapterInitConcluded(net) == AdapterInitOutcome.Failed) {
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("$net not initialized").toFailure()
            } else createLoadedAd(bid).let { ad ->
                val r = withTimeoutOrNull(adLoadTimeoutMs) { ad.adWrapper.load() }
                    ?: CloudXErrorCode.ADAPTER_TIMEOUT.toCloudXError("$net load timed out").toFailure()
                // A success records a session metric and returns at once, leaving the remaining
                // bids untried.
                if (r is CXResult.Success) {
                    sessionMetricsTracker.track("load", mapOf("adType" to adType))
                    return ad.toSuccess()
                }
                // The losing wrapper is destroyed before the next bid is tried.
                ad.adWrapper.destroy()
                r
            }
            // Both branches that reach here are failures. For example, bids A (timed out) then B
            // (no fill) return B's error.
            error = (r as CXResult.Failure).error
            eventTelemetryTracker.track("bid_failed", mapOf("placement" to placement, "network" to "$net", "code" to "${error.code}"))
        }
        return error.toFailure()
    }
}
