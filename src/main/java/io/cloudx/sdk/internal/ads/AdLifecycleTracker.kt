/*
 * Reports a served ad's lifecycle to session metrics, event telemetry and load-latency metrics,
 * and passes the price of each counted impression to an optional realized price feed. Every event
 * carries the context's ad unit, network and auction id. Whether an impression counts rests on
 * didFireImpression, which the destroyed event also reports.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toRealizedRevenue
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/** What a served ad's lifecycle events are reported against. */
data class AdLifecycleTrackingContext(
    val adUnitId: String,
    val adType: AdType,
    val networkName: String,
    val auctionId: String,
    val price: Double,
)

/** Adapter outcome of an awaited network initialization. */
enum class AdapterInitOutcome { Ready, Failed, NotRegistered }

/**
 * Reports one served ad's lifecycle (load, impression, click, error, destroy) to the trackers.
 * Only the first impression counts.
 */
class AdLifecycleTracker(
    private val trackingContext: AdLifecycleTrackingContext,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
) {
    @Volatile
    var didFireImpression: Boolean = false
        private set

    /**
     * The attributes follow the base keys in mapOf, so an attribute with the same key would
     * replace the base value.
     */
    private fun event(name: String, vararg attributes: Pair<String, Any?>) {
        eventTelemetryTracker.track(
            name,
            mapOf("adUnitId" to trackingContext.adUnitId, "network" to trackingContext.networkName,
                "auctionId" to trackingContext.auctionId, *attributes)
        )
    }

    fun trackLoaded(latencyMs: Long) {
        metricsTelemetryTracker.track("ad_load_latency", mapOf("network" to trackingContext.networkName, "ms" to latencyMs))
        event("load")
    }

    fun trackImpression(placement: String?, customData: String?, extraInfo: Bundle?) {
        // A second call returns here: no session metric, no feed entry and no event.
        if (didFireImpression) return
        didFireImpression = true
        sessionMetricsTracker.track("impression", mapOf("adType" to trackingContext.adType))
        // The realized price is the paid event's value when there is one, else the bid price.
        val price = extraInfo.toRealizedRevenue()?.value ?: trackingContext.price
        // E.g. extras with valueMicros 1_250_000 give 1.25; Bundle.EMPTY or null extras give the
        // bid price.
        realizedPriceFeed?.onImpression(trackingContext.adUnitId, price)
        event("impression", "placement" to placement, "customData" to customData, "price" to price)
    }

    /**
     * Only an event: it neither sets didFireImpression nor adds a session metric.
     */
    fun trackImpressionBeforeLoad(placement: String?, customData: String?) {
        event("impression_before_load", "placement" to placement, "customData" to customData)
    }

    /**
     * Clicks are not deduplicated; each call adds a metric and an event.
     */
    fun trackClick(placement: String?, customData: String?, extraInfo: Bundle?) {
        sessionMetricsTracker.track("click", mapOf("adType" to trackingContext.adType))
        event("click", "placement" to placement, "customData" to customData)
    }

    fun trackError(error: CloudXError) {
        event("error", "code" to error.code.name, "wireErrorCode" to error.wireErrorCode)
    }

    fun trackDestroyed(reason: String) {
        event("destroyed", "reason" to reason, "impression" to didFireImpression)
    }
}
