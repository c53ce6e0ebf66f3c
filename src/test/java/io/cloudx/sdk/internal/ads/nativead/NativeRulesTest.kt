package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.coordinator.resolveFillTtl
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.jsonToBidResponse
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeRulesTest {
    @Test
    fun fillTtlMaxLoadsArbiter() {
        val h = 3_600_000L
        assertEquals(listOf(h, h, 5L, h), listOf(null, 0L, 5L, 9 * h).map { resolveFillTtl(it, h, h) })
        val c = Config("", arbiterEnabled = true, maxConcurrentLoads = 3)
        val u = Config.AdUnit.Native("n", "N")
        assertEquals(listOf(3, 2, 1), listOf(null, 2, 0).map { resolveMaxConcurrentLoads(c, u.copy(maxConcurrentLoads = it)) })
        assertEquals(
            listOf(true, false, false),
            listOf(c to u, c to u.copy(arbiterEnabled = false), c.copy(arbiterEnabled = false) to u)
                .map { isArbiterEnabledFor(it.first, it.second) })
    }

    @Test
    fun bidResponseDropsUnservableBidsAndSortsBestFirst() {
        val r = jsonToBidResponse("""{"id":"a","bids":[{"network":"cloudx","price":9,"adm":"x"},
            {"network":"nope","price":8,"adm":"x"},{"network":"inmobi","price":1,"adm":"i"},
            {"network":"google_waterfall","price":2,"adm":"g","ext":{"ad_unit_id":"g"}},
            {"network":"cloudx","price":1.5,"adm":"c","creativeType":"NATIVE"}]}""")
        assertEquals(listOf("g", "c", "i"), r.bids.map { it.adm })
        assertEquals("g", r.bids[0].adapterExtras.getString("ad_unit_id"))
    }

    @Test
    fun bidRequestTimesOutAfterRetries() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { s ->
        val ev = EventTelemetryTracker()
        val api = BidApi(RuntimeEnvironment.getApplication(), "http://127.0.0.1:${s.localPort}/", 200, 1, ev, null)
        val r = runBlocking { api.invoke(JSONObject()) }
        assertEquals(CloudXErrorCode.NETWORK_TIMEOUT, (r as CXResult.Failure).error.code)
        assertEquals(2, ev.records.size)
    }
}
