/*
 * Robolectric tests for the Google waterfall adapter. Each test initializes one ad unit for a
 * format outside test mode, idles the main looper so prefetching can finish, then drives native,
 * rewarded or banner adapters; the last tests cover the preloader facades and the impression latch
 * directly. Listeners are dynamic proxies that append each call's name and first argument to ev,
 * so asserts compare call order and payloads.
 */
package io.cloudx.adapter.googlewaterfall

import android.app.Activity
import android.os.Bundle
import com.google.android.gms.ads.*
import com.google.android.gms.ads.preload.*
import io.cloudx.adapter.googlecommon.*
import io.cloudx.adapter.googlewaterfall.prefetch.*
import io.cloudx.sdk.*
import io.cloudx.sdk.CloudXErrorCode.*
import io.cloudx.sdk.adapter.*
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlinx.coroutines.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GoogleWaterfallTest {
    val app = RuntimeEnvironment.getApplication()
    val facades = listOf(interstitialPreloaderFacade(), rewardedPreloaderFacade(), appOpenPreloaderFacade())
    val lp = CloudXAdapterLoadParams()
    val ev = mutableListOf<Pair<String, Any?>>()
    /**
     * Works for any listener interface: a call with no arguments logs null as its payload, and
     * every call returns null.
     */
    inline fun <reified T> rec() =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> ev += m.name to a?.get(0); null } as T
    fun names() = ev.map { it.first }
    fun paid(i: Int) = assertEquals(1500L, (ev[i].second as Bundle).getLong("valueMicros"))
    fun act() = Robolectric.buildActivity(Activity::class.java).setup().get()
    fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, MILLISECONDS)
    fun ex(id: String?) = Bundle().apply { putString("ad_unit_id", id) }
    fun init(format: String, id: String) =
        Initializer.initialize(app, Bundle().apply { putStringArrayList("${format}_ad_unit_ids", arrayListOf(id)) }, false) {}
    fun native(adm: String, id: String? = adm) =
        NativeAdFactory.create(CloudXNativeAdapterParams(app, "g", "i", adm, ex(id), emptyMap(), rec())).load(lp)
    fun nativeAd() = (ev[0].second as GoogleWaterfallCloudXNativeAd).ad
    /**
     * Pops the last call, so repeated use reads errors newest first.
     */
    fun code() = (ev.removeLast().second as CloudXError).code

    @After
    fun tearDown() = facades.forEach { it.destroyAll() }

    @Test
    fun nativeServesPrefetched() {
        init("native", "n1"); idle()
        native("n1")
        nativeAd().run { recordImpression(); performClick() }
        // Impression and click both arrive within 300 ms, the impression carrying the paid Bundle.
        idle(300)
        assertEquals(listOf("onNativeAdLoaded", "onAdImpression", "onAdClicked"), names())
        paid(1)
        idle(); ev.clear()
        native("n1")
        // With no paid listener the impression is held back: nothing after 200 ms, then it arrives
        // by 300 ms with an empty Bundle.
        nativeAd().run { setOnPaidEventListener(null); recordImpression() }
        idle(200); assertEquals(1, ev.size)
        idle(100); assertEquals("onAdImpression" to Bundle.EMPTY, ev[1])
    }

    @Test
    fun nativeLoadErrors() {
        // With no worker installed the adapter counts as uninitialized.
        WorkerHolder.install(null)
        native("n1"); assertEquals(ADAPTER_NOT_INITIALIZED, code())
        init("native", "n1")
        // Initialized but not idled, so nothing is prefetched yet.
        native("n1"); assertEquals(ADAPTER_NO_FILL, code())
        // A blank unit id, an adm naming another unit than the extras, and a unit never
        // initialized each count as invalid extras.
        native("n1", " "); native("n2", "n1"); native("n2")
        assertEquals(List(3) { ADAPTER_INVALID_SERVER_EXTRAS }, List(3) { code() })
    }

    @Test
    fun rewardedShowsPreloaded() {
        init("rewarded", "r1"); idle()
        val coin = CloudXReward("coin", 5)
        fun make() = RewardedAdFactory.create(CloudXRewardedAdapterParams(app, "g", "i", "r1", ex("r1"), emptyMap(), coin, rec()))
        val show = CloudXAdapterShowParams(act())
        val a = make()
        a.show(show); assertEquals(ADAPTER_AD_NOT_READY, code())
        a.load(lp); assertTrue(a.isAdReady)
        // a already took the only preloaded ad, so another adapter finds none.
        make().load(lp); assertEquals(ADAPTER_NO_FILL, code())
        a.show(show); idle(300)
        assertFalse(a.isAdReady)
        assertEquals(listOf("onAdLoaded", "onAdDisplayed", "onAdImpression", "onUserRewarded", "onAdHidden"), names())
        paid(2)
        assertEquals(coin, ev[3].second)
        // Once the looper runs, the preloader has refilled.
        idle(); make().load(lp)
        assertEquals("onAdLoaded", ev.last().first)
    }

    @Test
    fun bannerPrefetchAndServe() {
        val calls = mutableListOf<String?>()
        val view = object : AdView(app) {
            override fun loadAd(r: AdRequest) { calls += r.requestAgent; super.loadAd(r) }
            override fun pause() { calls += "p" }
            override fun resume() { calls += "r" }
            override fun destroy() { calls += "d" }
        }.apply { adUnitId = "b0" }
        // Drives the loader alone: the view loads with request agent cloudx, pause, resume and
        // destroy reach it in order, and the listener hears onLoaded once even after
        // detachForServe and a manual onAdLoaded.
        AdViewLoader(view, CloudXLogger("t")).run {
            load(rec()); idle(); detachForServe(); view.adListener.onAdLoaded(); pause(); resume(); destroy()
        }
        assertEquals(listOf("cloudx", "p", "r", "d"), calls)
        assertEquals(listOf("onLoaded"), names()); ev.clear()

        init("banner", "b1"); idle()
        fun load() = AdViewAdFactory.create(CloudXAdViewAdapterParams(app, "g", "i", "b1", ex("b1"), emptyMap(), rec())).load(lp)
        // The second load finds the single prefetched view already served.
        load(); load(); assertEquals(ADAPTER_NO_FILL, code())
        val v = ev[0].second as AdView
        act().setContentView(v)
        v.performClick(); idle(300)
        assertEquals(listOf("onAdLoaded", "onAdImpression", "onAdClicked"), names())
        paid(1)
        load(); assertNotSame(v, ev.last().second as AdView)
    }

    @Test
    fun preloaderFacades() {
        fun GmaPreloaderFacade.go(key: String) = start(key, PreloadConfiguration.Builder("u").build(), object : PreloadCallbackV2() {})
        facades.forEach { it.go("k"); it.go("j") }; idle()
        assertEquals(listOf("InterstitialAd", "RewardedAd", "AppOpenAd"), facades.map { it.pollAd("k")!!.javaClass.simpleName })
        facades.forEach {
            // A destroyed key can be started again; destroyAll also drops key j.
            it.destroy("k"); assertTrue(it.go("k"))
            assertTrue(it.isAdAvailable("j")); it.destroyAll(); assertFalse(it.isAdAvailable("j"))
        }
    }

    @Test
    fun impressionLatch() {
        var n = 0
        fun latch() = ImpressionLatch(CoroutineScope(Dispatchers.Main), 100).apply { scheduleFallback { n++ } }
        // The fallback fires between 90 and 110 ms, after which win() is false.
        latch().run { idle(90); assertEquals(0, n); idle(20); assertFalse(win()) }
        // The first win() claims the latch and stops the fallback.
        latch().run { assertTrue(win()); assertFalse(win()); idle(200) }
        latch().run { cancel(); idle(200); assertTrue(win()) }
        assertEquals(1, n)
    }
}
