package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.config.AppLovinInitializationConfig.Bidder
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdapterJobTest {
    @Test
    fun skipsAdapterNeedingNewerSdk() {
        val events = EventTelemetryTracker()
        var resolved: AdapterFactories? = null
        val r = AdapterService(4_001_999).resolveAndInitialize(
            RuntimeEnvironment.getApplication(), listOf(Bidder("inmobi")), MetricsTelemetryTracker(), events,
            AdapterReadinessRegistry(), false, { resolved = it }, { error("triggered $it") },
        )
        assertEquals("needs SDK version code 4002000", events.records.single().attributes["reason"])
        assertEquals(CXResult.Success(AdapterFactories()), r)
        assertEquals(AdapterFactories(), resolved)
    }
}
