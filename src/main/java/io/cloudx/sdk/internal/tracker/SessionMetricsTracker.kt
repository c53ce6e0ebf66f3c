package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.internal.telemetry.TelemetryTracker

/** Counts the session's ad events, as records named by event and ad type. */
class SessionMetricsTracker : TelemetryTracker("SessionMetrics") {
    fun count(name: String): Int = records.count { it.name == name }
}
