package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork.*
import io.cloudx.sdk.internal.ads.AdapterInitOutcome.*
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import kotlinx.coroutines.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BidTokenCollectorTest {
    @Test
    fun collectsReadyTokensOnceAtATimeWithinTimeoutAndRefills() = runBlocking {
        val gate = CompletableDeferred<Unit>()
        val asked = mutableListOf<CloudXAdFormat>()
        val provider = object : CloudXAdapterBidRequestExtrasProvider {
            override suspend fun invoke(context: Context, adFormat: CloudXAdFormat): Map<String, String> {
                asked += adFormat; gate.await(); return mapOf("t" to "${asked.size}")
            }
        }
        val slow = object : CloudXAdapterBidRequestExtrasProvider {
            override suspend fun invoke(context: Context, adFormat: CloudXAdFormat) = awaitCancellation()
        }
        val readiness = AdapterReadinessRegistry()
        val store = BidTokenStore()
        val collector = BidTokenCollector(
            RuntimeEnvironment.getApplication(), readiness, MetricsTelemetryTracker(), store,
            BidTokenCollectionCoalescer(), { if (it == InMobi) 50 else 9_000 }, "u" to CloudXAdFormat.NATIVE,
            mapOf(GoogleWaterfall to provider, InMobi to slow, DigitalTurbine to provider, CloudX to provider),
        )
        val gw = readiness.register(GoogleWaterfall)
        readiness.register(InMobi).complete(Ready)
        readiness.register(DigitalTurbine).complete(Failed)
        val jobs = List(2) { launch { collector.collect(GoogleWaterfall) } }
        yield()
        assertEquals(0, asked.size) // waits for the adapter's init
        gw.complete(Ready)
        yield()
        gate.complete(Unit)
        jobs.joinAll()
        listOf(InMobi, DigitalTurbine, CloudX).forEach { collector.collect(it) }
        assertEquals(listOf(CloudXAdFormat.NATIVE), asked)
        assertEquals(mapOf("t" to "1"), store.get(GoogleWaterfall))
        assertEquals(null, store.get(InMobi))
        BidTokenRefiller(this).apply { this.collector = collector }.refill(listOf(GoogleWaterfall))
        yield()
        assertEquals(mapOf("t" to "2"), store.get(GoogleWaterfall))
    }
}
