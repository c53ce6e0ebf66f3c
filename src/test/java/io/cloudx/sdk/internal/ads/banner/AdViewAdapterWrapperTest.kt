/*
 * Tests AdViewAdapterWrapper with either a real Google waterfall banner adapter for unit u or a
 * bare adapter whose listener lands in l, so callbacks can be fired by hand. Each wrapper's events
 * are collected into got and its telemetry into tel; tests read load results, the container's
 * children, impression revenue, refresh suspension, visibility and teardown from those.
 */
package io.cloudx.sdk.internal.ads.banner

import android.app.Activity
import android.os.*
import android.view.View
import io.cloudx.adapter.googlewaterfall.*
import io.cloudx.sdk.*
import io.cloudx.sdk.adapter.*
import io.cloudx.sdk.internal.*
import io.cloudx.sdk.internal.ads.*
import io.cloudx.sdk.internal.ads.banner.AdViewWrapperEvent.*
import io.cloudx.sdk.internal.telemetry.*
import io.cloudx.sdk.internal.tracker.*
import io.cloudx.sdk.internal.util.*
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class AdViewAdapterWrapperTest {
    private val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val ad = CloudXAd(CloudXAdFormat.BANNER, "p", "u", "g", 1.0)
    private val tel = EventTelemetryTracker()
    private val box = CXAdViewContainerLayout(act).also(act::setContentView)
    private val got = mutableListOf<Any>()
    private lateinit var l: CloudXAdViewAdapterListener
    private var hook = false
    private fun idle() = Shadows.shadowOf(Looper.getMainLooper()).idle()

    // The default adapter never loads by itself; it saves its listener in l and sets hook when
    // attached.
    private fun wrapper(c: CXAdViewContainer = box, create: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter = {
        l = it
        object : CloudXAdViewAdapter() {
            override fun load(params: CloudXAdapterLoadParams) {}
            override fun destroy() {}
            override fun onAttachedToAdViewContainer() { hook = true }
        }
    }) = AdViewAdapterWrapper(ad, null, AdLifecycleTracker(AdLifecycleTrackingContext("u", AdType.Banner, "g", "a", 1.0),
        SessionMetricsTracker(), tel, MetricsTelemetryTracker()), "", c, createBannerAdapter = create)
        .also { w -> MainScope().launch { w.event.collect { got += it } } }

    init {
        // Runs for every test instance, so unit u is initialized and prefetched before each test
        // body.
        Initializer.initialize(act, Bundle().apply { putStringArrayList("banner_ad_unit_ids", arrayListOf("u")) }, false) {}; idle()
    }

    private fun google(unit: String = "u") = wrapper {
        AdViewAdFactory.create(CloudXAdViewAdapterParams(act, "", "", unit, Bundle().apply { putString("ad_unit_id", unit) }, emptyMap(), it))
    }

    // single() requires load to have completed exactly once within that idle.
    private fun load(w: AdViewAdapterWrapper) =
        mutableListOf<Any>().also { MainScope().launch { it += w.load(AdWrapperLoadParams()) }; idle() }.single()

    @Test
    fun loadGivesAdOrError() {
        assertEquals(CXResult.Success(ad), load(google()))
        val w = google("x")
        val r = load(w) as CXResult.Failure
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, r.error.code)
        // The same error instance is also published on lastErrorEvent.
        assertSame(r.error, w.lastErrorEvent.value)
    }

    @Test
    fun attachImpressionClick() {
        val w = google()
        // The attach before load has no view to place; after load the box holds exactly the loaded
        // view.
        w.attachToAdViewContainer(); load(w); w.attachToAdViewContainer()
        assertTrue(box.childCount == 1 && box.getChildAt(0) === w.loadedView)
        w.loadedView!!.performClick(); idle()
        // 1500 micros become revenue 0.0015.
        assertEquals(0.0015, got.filterIsInstance<Impression>().single().ad.realizedRevenue)
        assertTrue(w.didFireImpression && Click in got)
    }

    @Test
    fun eventRules() {
        val s = mutableListOf<Boolean>()
        val w = wrapper().apply { setRefreshSuspensionListener { s += it } }
        // An impression before load is still emitted, with the ad unchanged, and recorded once as
        // impression_before_load.
        l.onAdImpression()
        l.onAdLoaded(View(act), Bundle().apply { putLong("valueMicros", 1); putString("currencyCode", "EUR") })
        // 2,500,000 micros give revenue 2.5; the currency EUR comes from the load Bundle.
        l.onAdImpression(Bundle().apply { putLong("valueMicros", 2_500_000) })
        l.onAdDisplayed(); l.onAdHidden(); l.onAdExpanded(); l.onAdCollapsed()
        // Wire code 3 from the extra info ends up on the published error.
        l.onAdError(CloudXError(CloudXErrorCode.NO_FILL), Bundle().apply { putInt(WIRE_ERROR_CODE_KEY, 3) })
        idle()
        assertEquals(3, w.lastErrorEvent.value!!.wireErrorCode)
        assertEquals(1, tel.records.count { it.name == "impression_before_load" })
        assertEquals(listOf(ad, ad.copy(realizedRevenue = 2.5, realizedRevenueCurrency = "EUR")),
            got.filterIsInstance<Impression>().map { it.ad })
        // The four state calls produce exactly one suspension followed by one release.
        assertEquals(listOf(true, false), s)
        assertTrue(got.containsAll(listOf(Displayed, Hidden, Expanded, Collapsed)))
    }

    @Test
    fun suspendResumeDestroy() {
        val w = google()
        load(w); w.attachToAdViewContainer(); idle()
        val v = w.loadedView!!
        w.suspendRendering(); idle()
        // Suspension hides the view rather than removing it.
        assertEquals(View.INVISIBLE, v.visibility)
        w.resumeRendering(); w.attachToAdViewContainer(); idle()
        assertEquals(View.VISIBLE, v.visibility)
        // After destroy the box is empty and a click on the old view records no click telemetry.
        w.destroy(); idle(); v.performClick()
        assertEquals(0, box.childCount + tel.records.count { it.name == "click" })
    }

    @Test
    fun destroyDuringAttach() {
        lateinit var w: AdViewAdapterWrapper
        w = wrapper(object : CXAdViewContainer {
            override fun onAdd(view: View) { box.onAdd(view); w.destroy() }
            override fun onRemove(view: View) = box.onRemove(view)
        })
        l.onAdLoaded(View(act)); idle()
        w.attachToAdViewContainer(); idle()
        // Destroying inside onAdd leaves no view in the box and skips the adapter's attach hook.
        assertFalse(hook || box.childCount > 0)
    }
}
