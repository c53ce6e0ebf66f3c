/*
 * Keeps named telemetry records in memory in call order and logs each one; the event and metrics
 * trackers differ only in their log component.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger

import java.util.concurrent.CopyOnWriteArrayList

data class TelemetryRecord(val name: String, val attributes: Map<String, Any?>)

/** Keeps the records it is given in process and logs each one. */
open class TelemetryTracker(component: String) {
    private val logger = CXLogger.forComponent(component)
    /**
     * Copy-on-write, so readers can go through records while other threads append.
     */
    val records: MutableList<TelemetryRecord> = CopyOnWriteArrayList()

    fun track(name: String, attributes: Map<String, Any?> = emptyMap()) {
        records += TelemetryRecord(name, attributes)
        logger.d("$name $attributes")
    }
}

class EventTelemetryTracker : TelemetryTracker("EventTelemetry")

class MetricsTelemetryTracker : TelemetryTracker("MetricsTelemetry")
