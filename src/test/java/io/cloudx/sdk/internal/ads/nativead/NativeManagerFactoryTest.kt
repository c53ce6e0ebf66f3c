/*
 * Tests the native side of NativeManagerFactory: a cached manager loading against a stub auction
 * server, which adapter the factory builds for a bid, and the rule helpers for fill TTL,
 * concurrent loads, the arbiter switch, bid parsing and bid request timeouts.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle
import android.os.Looper
import io.cloudx.adapter.googlewaterfall.*
import io.cloudx.sdk.*
import io.cloudx.sdk.CloudXErrorCode.*
import io.cloudx.sdk.adapter.*
import io.cloudx.sdk.internal.*
import io.cloudx.sdk.internal.ads.*
import io.cloudx.sdk.internal.ads.coordinator.*
import io.cloudx.sdk.internal.bid.*
import io.cloudx.sdk.internal.config.*
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.AdNetwork.*
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.CreativeType.*
import io.cloudx.sdk.internal.telemetry.*
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.*
import io.cloudx.stubs.StubAuctionServer
import java.net.*
import java.time.Duration
import kotlinx.coroutines.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeManagerFactoryTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun factory(c: Config, f: AdapterFactories = AdapterFactories()) = NativeManagerFactory(
        app, "k", c, f, SessionMetricsTracker(), EventTelemetryTracker(), MetricsTelemetryTracker(),
        BidSignalsProvider(), null
    ) { AdapterInitOutcome.Ready }

    /**
     * Pumps the main looper in 10 ms steps with short real sleeps, up to 500 rounds, until block
     * finishes; r!! throws if it never does.
     */
    private fun <T> await(block: suspend () -> T): T {
        var r: Result<T>? = null
        CoroutineScope(Dispatchers.Main).launch { r = runCatching { block() } }
        repeat(500) { if (r == null) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5) } }
        return r!!.getOrThrow()
    }

    @Test
    fun managerLoad() = StubAuctionServer().use { s ->
        Initializer.initialize(app, Bundle().apply { putStringArrayList("native_ad_unit_ids", arrayListOf("gw")) }, false) {}
        // An adapter that never reports, so its bid can only time out.
        val silent = object : CloudXNativeAdapterFactory {
            override fun create(params: CloudXNativeAdapterParams) = object : CloudXNativeAdAdapter() {
                override fun load(params: CloudXAdapterLoadParams) {}
                override fun destroy() {}
            }
        }
        // Three bids for unit u: only the 1.0 Google one can load, since the 3.0 bid uses the
        // silent adapter and unit bad was never initialized.
        s.bids["u"] = listOf(s.bid("google_waterfall", 1.0, "gw", adUnitId = "gw"), s.bid("inmobi", 3.0, "x"),
            s.bid("google_waterfall", 2.0, "bad", adUnitId = "bad"))
        val f = factory(Config(s.url, Config.AdCacheConfig(true)),
            AdapterFactories(mapOf(InMobi to silent, GoogleWaterfall to NativeAdFactory)))
        var p = "p0"
        fun mgr(id: String) = f.createNativeManager(Config.AdUnit.Native(id, id, adapterLoadTimeoutMillis = 300,
            adCacheEnabled = true), { p }, { null }, { emptyMap() }, { emptyMap() })
        val m = mgr("u")
        // Changed after creation: the placement is read at load time, as the p1 assertion shows.
        p = "p1"
        val ad = (await { m.load() } as CXResult.Success).value
        assertEquals("p1" to "google_waterfall", ad.ad.placement to ad.ad.networkName)
        assertSame(ad, (await { m.load() } as CXResult.Success).value)
        // One broadcast per fill, naming its source: first the auction, then the cache.
        assertEquals(listOf("auction", "cache"), shadowOf(app).broadcastIntents.map { it.getStringExtra("fill_source") })
        assertEquals(NO_FILL, (await { mgr("none").load() } as CXResult.Failure).error.code)
    }

    @Test
    fun createAdapter() {
        val f = factory(Config(""))
        val got = mutableListOf<Any>()
        val l = object : CloudXNativeAdAdapterListener {
            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) { got += nativeAd.title!! }
            override fun onAdImpression(extraInfo: Bundle?) {}
            override fun onAdClicked(extraInfo: Bundle?) {}
            override fun onAdError(error: CloudXError, extraInfo: Bundle?) { got += error.code }
        }
        fun create(n: AdNetwork, t: CreativeType?, adm: String = "") =
            f.createAdapter(BidContext("u", AdType.Native, "a", Bid(n, t, adm, Bundle(), 1.0), ""), emptyMap(), l)
        // A CloudX native bid parses its adm: a title loads, and unparsable JSON fails with
        // INVALID_RESPONSE.
        listOf("""{"title":"Hi"}""", "{").forEach { create(CloudX, NATIVE, it).load(CloudXAdapterLoadParams()) }
        assertEquals(listOf("Hi", INVALID_RESPONSE), got)
        // The factory throws, rather than reporting, for a missing creativeType, a banner
        // creative, or a network with no registered factory.
        fun err(n: AdNetwork, t: CreativeType?) = runCatching { create(n, t) }.exceptionOrNull()!!.message!!
        assertEquals("CloudX bid missing creativeType -- should be filtered in jsonToBidResponse", err(CloudX, null))
        assertEquals("CloudX BANNER creative on a native placement -- not renderable", err(CloudX, BANNER))
        assertTrue(err(InMobi, NATIVE).startsWith("No native ad adapter factory registered for 'inmobi'"))
    }

    @Test
    fun rules() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { s ->
        val h = 3_600_000L
        // With both limits at one hour: null and 0 give the hour, 5 stays 5, and nine hours come
        // down to one.
        assertEquals(listOf(h, h, 5L, h), listOf(null, 0L, 5L, 9 * h).map { resolveFillTtl(it, h, h) })
        val c = Config("", arbiterEnabled = true, maxConcurrentLoads = 3)
        val u = Config.AdUnit.Native("n", "N")
        // The unit's value overrides the config's 3, and 0 is raised to 1.
        assertEquals(listOf(3, 2, 1), listOf(null, 2, 0).map { resolveMaxConcurrentLoads(c, u.copy(maxConcurrentLoads = it)) })
        // Switching the arbiter off in either the config or the unit disables it.
        assertEquals(listOf(true, false, false), listOf(c to u, c to u.copy(arbiterEnabled = false),
            c.copy(arbiterEnabled = false) to u).map { isArbiterEnabledFor(it.first, it.second) })
        val r = jsonToBidResponse("""{"id":"a","bids":[{"network":"cloudx","price":9,"adm":"x"},
            {"network":"inmobi","price":1,"adm":"i"},{"network":"google_waterfall","price":2,"adm":"g"},
            {"network":"cloudx","price":1.5,"adm":"c","creativeType":"NATIVE"}]}""")
        // The cloudx bid without creativeType is dropped and the rest sort by price, highest
        // first: 2, 1.5, 1.
        assertEquals(listOf("g", "c", "i"), r.bids.map { it.adm })
        val t = EventTelemetryTracker()
        // Nothing ever accepts or answers on the socket, so the call ends in NETWORK_TIMEOUT,
        // leaving two telemetry records.
        val e = runBlocking { BidApi(app, "http://127.0.0.1:${s.localPort}", 200, 1, t, null).invoke(JSONObject()) }
        assertEquals(NETWORK_TIMEOUT to 2, (e as CXResult.Failure).error.code to t.records.size)
    }
}
