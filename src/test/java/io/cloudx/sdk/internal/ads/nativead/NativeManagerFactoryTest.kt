package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeManagerFactoryTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun factory(c: Config, f: AdapterFactories) = NativeManagerFactory(
        app, "key", c, f, SessionMetricsTracker(), EventTelemetryTracker(), MetricsTelemetryTracker(),
        BidSignalsProvider(), null
    ) { AdapterInitOutcome.Ready }

    @Test
    fun createAdapterServesCloudXNativeAndRejectsTheRest() {
        val f = factory(Config(""), AdapterFactories())
        val got = mutableListOf<Any>()
        val l = object : CloudXNativeAdAdapterListener {
            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) { got += nativeAd.title!! }
            override fun onAdImpression(extraInfo: Bundle?) {}
            override fun onAdClicked(extraInfo: Bundle?) {}
            override fun onAdError(error: CloudXError, extraInfo: Bundle?) { got += error.code }
        }
        fun create(n: AdNetwork, t: CreativeType?, adm: String = "") =
            f.createAdapter(BidContext("u", AdType.Native, "a", Bid(n, t, adm, Bundle(), 1.0), ""), emptyMap(), l)
        listOf("""{"title":"Hi","cta":"Go"}""", "{bad").forEach { create(AdNetwork.CloudX, CreativeType.NATIVE, it).load(CloudXAdapterLoadParams()) }
        assertEquals(listOf("Hi", CloudXErrorCode.INVALID_RESPONSE), got)
        assertEquals("CloudX bid missing creativeType -- should be filtered in jsonToBidResponse",
            assertThrows(IllegalArgumentException::class.java) { create(AdNetwork.CloudX, null) }.message)
        assertEquals("CloudX BANNER creative on a native placement -- not renderable",
            assertThrows(IllegalStateException::class.java) { create(AdNetwork.CloudX, CreativeType.BANNER) }.message)
        assertEquals(true, assertThrows(IllegalStateException::class.java) { create(AdNetwork.InMobi, CreativeType.NATIVE) }
            .message!!.startsWith("No native ad adapter factory registered for 'inmobi'."))
    }
}
