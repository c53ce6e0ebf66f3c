package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import android.os.Looper
import android.view.View
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLifecycleTrackingContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdViewAdapterWrapperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val ad = CloudXAd(CloudXAdFormat.BANNER, "p", "u", "google_waterfall", 1.0)
    private val events = EventTelemetryTracker()
    private val layout = CXAdViewContainerLayout(context)
    private lateinit var listener: CloudXAdViewAdapterListener
    private var destroyed = false
    private var attachedHook = false
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun wrapper(container: CXAdViewContainer = layout) = AdViewAdapterWrapper(
        ad, null, AdLifecycleTracker(AdLifecycleTrackingContext("u", AdType.Banner, "google_waterfall", "a", 1.0),
            SessionMetricsTracker(), events, MetricsTelemetryTracker()), "bid", container,
        createBannerAdapter = {
            listener = it
            object : CloudXAdViewAdapter() {
                override fun load(params: CloudXAdapterLoadParams) {}
                override fun destroy() { destroyed = true }
                override fun onAttachedToAdViewContainer() { attachedHook = true }
            }
        })

    @Test
    fun impressionRevenueReadsEventExtrasOverLoadExtras() {
        val w = wrapper()
        listener.onAdLoaded(View(context), Bundle().apply { putLong("valueMicros", 1); putString("currencyCode", "USD") })
        listener.onAdImpression(Bundle().apply { putLong("valueMicros", 2_500_000) })
        idle()
        val rev = w.event.replayCache.filterIsInstance<AdViewWrapperEvent.Impression>().single().ad
        assertEquals(2.5, rev.realizedRevenue!!, 0.0)
        assertEquals("USD", rev.realizedRevenueCurrency)
        assertEquals(2.5, events.records.single { it.name == "impression" }.attributes["price"])

        val plain = wrapper()
        listener.onAdImpression()
        idle()
        assertEquals(ad, plain.event.replayCache.filterIsInstance<AdViewWrapperEvent.Impression>().single().ad)
    }

    @Test
    fun destroyDuringAttachLeavesNoView() {
        lateinit var w: AdViewAdapterWrapper
        w = wrapper(object : CXAdViewContainer {
            override fun onAdd(view: View) { layout.onAdd(view); w.destroy() }
            override fun onRemove(view: View) = layout.onRemove(view)
        })
        listener.onAdLoaded(View(context))
        idle()
        w.attachToAdViewContainer()
        idle()
        assertEquals(0, layout.childCount)
        assertTrue(destroyed)
        assertFalse(attachedHook)
    }
}
