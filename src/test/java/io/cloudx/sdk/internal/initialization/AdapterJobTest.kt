/*
 * Runs adapter initialization and bid token collection under Robolectric with real registries,
 * stores and telemetry trackers. The first test sends four bidder names through the full adapter
 * job and checks factories, token providers, readiness, skip reasons and prefetch. The second
 * skips an adapter needing a newer SDK. The third drives a token collector by hand through
 * readiness waits, merged concurrent calls, a timeout and a refill.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.adapter.googlewaterfall.*
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdFormat.NATIVE
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork.*
import io.cloudx.sdk.internal.ads.AdapterInitOutcome.*
import io.cloudx.sdk.internal.bid.*
import io.cloudx.sdk.internal.config.*
import io.cloudx.sdk.internal.config.AppLovinInitializationConfig.Bidder
import io.cloudx.sdk.internal.telemetry.*
import io.cloudx.sdk.internal.util.CXResult.Success
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication

@RunWith(RobolectricTestRunner::class)
class AdapterJobTest {
    @Test
    fun initsFoundAdaptersAndWiresTokens() = runBlocking {
        val ready = AdapterReadinessRegistry()
        val seam = BidTokenWiringSeam()
        val store = BidTokenStore()
        val events = EventTelemetryTracker()
        lateinit var f: AdapterFactories
        // The callback asserts the seam already has a collector, so token wiring must come before
        // factories are handed out. The refiller and prefetcher share this runBlocking scope, so
        // whatever they launch runs only when the test suspends.
        val r = InitializationService().adapterJob(getApplication(),
            AppLovinInitializationConfig(listOf("google_waterfall", "inmobi", "foo", "digital_turbine").map(::Bidder)),
            MetricsTelemetryTracker(), events, ready, true, seam, { assertNotNull(seam.collector); f = it },
            Config("http://127.0.0.1"), store, BidTokenCollectionCoalescer(), BidTokenRefiller(this), { 99 },
            "u" to NATIVE, BidTokenPrefetcher(seam, this))
        assertEquals(Success(f), r)
        assertEquals(setOf(GoogleWaterfall), f.nativeAds.keys + f.rewardedAds.keys + f.adViewAds.keys)
        assertEquals(setOf(DigitalTurbine), seam.providers.keys)
        assertTrue(WorkerHolder.get() != null && PreloaderHolder.get() != null)
        // inmobi and foo were skipped, so InMobi has no readiness entry.
        assertEquals(listOf(Ready, NotRegistered, Ready), listOf(GoogleWaterfall, InMobi, DigitalTurbine).map { ready.await(it) })
        // There is one record per skipped bidder, in list order: inmobi, then foo.
        assertEquals(listOf("no initializer", "unknown network"), events.records.map { it.attributes["reason"] })
        yield()
        assertEquals(mapOf("t" to "NATIVE"), store.get(DigitalTurbine))
    }

    @Test
    fun skipsAdapterNeedingNewerSdk() {
        val e = EventTelemetryTracker()
        // 4,001,999 is one below the 4,002,000 that inmobi needs, so it is skipped.
        AdapterService(4_001_999).resolveAndInitialize(getApplication(), listOf(Bidder("inmobi")),
            MetricsTelemetryTracker(), e, AdapterReadinessRegistry(), false, {}, { fail() })
        assertEquals("needs SDK version code 4002000", e.records.single().attributes["reason"])
    }

    /**
     * Records each requested format, suspends until gate completes, then answers with the call
     * count, so "1" means one call and "2" a second.
     */
    class P(val gate: CompletableJob = Job()) : CloudXAdapterBidRequestExtrasProvider {
        val asked = mutableListOf<CloudXAdFormat>()
        override suspend fun invoke(context: Context, adFormat: CloudXAdFormat): Map<String, String> {
            asked += adFormat; gate.join(); return mapOf("t" to "${asked.size}")
        }
    }

    @Test
    fun collectsTokenOncePerNetworkWithinTimeoutAndRefills() = runBlocking {
        val p = P()
        val ready = AdapterReadinessRegistry()
        val store = BidTokenStore()
        // InMobi's 50 timeout is its only way out, since its gate is never completed.
        val c = BidTokenCollector(getApplication(), ready, MetricsTelemetryTracker(), store, BidTokenCollectionCoalescer(),
            { if (it == InMobi) 50 else 9_000 }, "u" to NATIVE, mapOf(GoogleWaterfall to p, InMobi to P()))
        val gw = ready.register(GoogleWaterfall)
        ready.register(InMobi).complete(Ready)
        val jobs = List(2) { launch { c.collect(GoogleWaterfall) } }
        yield()
        assertTrue(p.asked.isEmpty())
        gw.complete(Ready)
        yield()
        p.gate.complete()
        jobs.joinAll()
        c.collect(InMobi)
        // The two concurrent collects made a single provider call.
        assertEquals(listOf(NATIVE), p.asked)
        assertEquals(mapOf("t" to "1"), store.get(GoogleWaterfall))
        assertNull(store.get(InMobi))
        BidTokenRefiller(this).apply { collector = c }.refill(listOf(GoogleWaterfall))
        yield()
        // The refill made the second provider call, since the gate was already complete.
        assertEquals(mapOf("t" to "2"), store.get(GoogleWaterfall))
    }
}
