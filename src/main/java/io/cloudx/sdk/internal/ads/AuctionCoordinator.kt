package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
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
    private val time: TimeProviderService = TimeProviderService(),
) {
    suspend fun auction(): CXResult<List<BidContext>> {
        val signals = bidSignalsProvider.signals()
        val request = JSONObject().put("id", UUID.randomUUID().toString()).put("appKey", appKey)
            .put("adUnit", JSONObject().put("id", adUnitId).put("name", adUnitName).put("type", adType.name))
            .put("signals", JSONObject(signals.mapKeys { it.key.networkName }))
            .put("ext", JSONObject(pubBidRequestExtrasProvider()))
            .put("arbiter", isArbiterEnabled)
        val start = time.uptimeMillis()
        val result = bidApi.invoke(request)
        metricsTelemetryTracker.track("auction_latency", mapOf("adUnitId" to adUnitId, "ms" to time.uptimeMillis() - start))
        // A token serves one request: the sent ones are collected anew.
        if (signals.isNotEmpty()) bidTokenRefiller?.refill(signals.keys)
        return when (result) {
            is CXResult.Failure -> result
            is CXResult.Success -> result.value.run {
                eventTelemetryTracker.track("auction", mapOf("adUnitId" to adUnitId, "auctionId" to auctionId, "bids" to bids.size))
                bids.map { BidContext(adUnitId, adType, auctionId, it, payload) }.toSuccess()
            }
        }
    }
}
