/*
 * Builds one bid request from the app key, the ad unit, the per-network bid signals and the
 * publisher's extras, sends it through bidApi and times the call. The networks whose tokens were
 * sent go to the refiller, and each returned bid becomes a BidContext with the ad unit, type,
 * auction id and response payload.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.*
import io.cloudx.sdk.internal.telemetry.*
import io.cloudx.sdk.internal.util.*
import java.util.UUID
import org.json.JSONObject

/** Runs one auction of an ad unit; its bids come back best first. */
class AuctionCoordinator(
    private val appKey: String,
    private val adUnitId: String,
    private val adUnitName: String,
    private val adType: AdType,
    private val bidSignalsProvider: BidSignalsProvider,
    private val pubBidRequestExtrasProvider: () -> Map<String, Any>,
    private val isArbiterEnabled: Boolean,
    private val bidApi: BidApi,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidTokenRefiller: BidTokenRefiller?,
) {
    suspend fun auction(): CXResult<List<BidContext>> {
        val signals = bidSignalsProvider.signals()
        // Each call gets a new random id; signals are keyed by wire name, e.g. "google_waterfall".
        val request = JSONObject().put("id", "${UUID.randomUUID()}").put("appKey", appKey)
            .put("adUnit", JSONObject().put("id", adUnitId).put("name", adUnitName).put("type", adType))
            .put("signals", JSONObject(signals.mapKeys { it.key.networkName }))
            .put("ext", JSONObject(pubBidRequestExtrasProvider())).put("arbiter", isArbiterEnabled)
        val start = System.currentTimeMillis()
        val result = bidApi.invoke(request)
        metricsTelemetryTracker.track("auction_ms", mapOf("adUnitId" to adUnitId, "ms" to System.currentTimeMillis() - start))
        // A token serves one request: the sent ones are collected anew.
        if (signals.isNotEmpty()) bidTokenRefiller?.refill(signals.keys)
        if (result !is CXResult.Success) return result as CXResult.Failure
        return result.value.run {
            eventTelemetryTracker.track("auction", mapOf("adUnitId" to adUnitId, "auctionId" to auctionId, "bids" to bids.size))
            // An empty bid list gives a Success with no contexts.
            bids.map { BidContext(adUnitId, adType, auctionId, it, payload) }.toSuccess()
        }
    }
}
