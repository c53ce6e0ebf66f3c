/*
 * Sends renderer events to the metrics tracker under a renderer_ prefix, each with one attribute
 * map built per bid by the helper below.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/** Renderer events as metrics named `renderer_<event>`, each with the bid's [context]. */
class MetricsRendererTelemetry(
    private val tracker: MetricsTelemetryTracker,
    private val context: Map<String, Any?>,
) : RendererTelemetry {
    /**
     * E.g. an event named load is tracked as renderer_load; every event from one instance shares
     * the same context map.
     */
    override fun track(event: String) = tracker.track("renderer_$event", context)
}

fun buildRendererTelemetryContext(bid: Bid, auctionId: String, adType: String, auctionPayload: String) = mapOf(
    "network" to bid.adNetwork.networkName, "creativeType" to bid.creativeType?.name, "price" to bid.price,
    "auctionId" to auctionId, "adType" to adType, "auctionPayload" to auctionPayload,
)
