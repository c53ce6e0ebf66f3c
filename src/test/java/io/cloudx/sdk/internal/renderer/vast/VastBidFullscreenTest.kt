/*
 * Drives VAST-backed interstitial and rewarded ads through load, show and destroy under
 * Robolectric. Listener callbacks and renderer telemetry append to one events list, so each test
 * checks their combined order in a single assertion, with errors recorded by code name. A fake
 * clock read from now lets a test step across the fullscreen TTL, and idling the main looper runs
 * the work the ads post.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate.Companion.FULLSCREEN_AD_TTL
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VastBidFullscreenTest {
    /**
     * This is the smallest VAST these tests treat as loadable: one inline ad with one media file.
     */
    private val vast = "<VAST><Ad><InLine><MediaFile>https://x/v.mp4</MediaFile></InLine></Ad></VAST>"
    private val ctx = RuntimeEnvironment.getApplication()
    private val load = CloudXAdapterLoadParams()
    private val show = CloudXAdapterShowParams(Robolectric.buildActivity(Activity::class.java).get())
    private val events = mutableListOf<String>()
    private var now = 0L
    private val clock = object : TimeProviderService() { override fun uptimeMillis() = now }
    private val tel = object : RendererTelemetry { override fun track(event: String) { events += event } }
    private val lis = object : CloudXRewardedAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) { events += "loaded" }
        override fun onAdDisplayed(extraInfo: Bundle?) { events += "displayed" }
        override fun onAdImpression(extraInfo: Bundle?) { events += "impression" }
        override fun onAdClicked(extraInfo: Bundle?) { events += "clicked" }
        override fun onAdHidden(extraInfo: Bundle?) { events += "hidden" }
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) { events += "${error.code}" }
        override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) { events += "$reward" }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun inter(adm: String = vast) =
        VastBidInterstitial(ctx, adm, VastWebView(ctx), null, OmidCreativeInfo(), lis, tel, clock)

    @Test
    fun interstitialLoadsOnceShowsOnceAndHides() {
        val ad = inter()
        // Showing before any load reports ADAPTER_AD_NOT_READY.
        ad.show(show)
        // Two loads yield a single loaded callback.
        ad.load(load); ad.load(load); idle()
        assertTrue(ad.isAdReady)
        ad.show(show); idle()
        assertFalse(ad.isAdReady)
        // A third show reports ADAPTER_AD_ALREADY_SHOWN, and destroy adds no event.
        ad.show(show)
        ad.destroy()
        assertEquals(
            listOf("ADAPTER_AD_NOT_READY", "loaded", "displayed", "impression", "hidden", "ADAPTER_AD_ALREADY_SHOWN"),
            events,
        )
    }

    @Test
    fun interstitialBadAdmExpiryAndLeak() {
        // An ad with no inline creative fails with ADAPTER_INTERNAL_ERROR and never becomes ready.
        inter("<VAST><Ad/></VAST>").apply { load(load); idle(); assertFalse(isAdReady) }
        val ad = inter().apply { load(load); idle() }
        // The ad was loaded at time 0. With FULLSCREEN_AD_TTL as T, it is still ready at T - 1 ms
        // and not ready at T, so expiry starts once elapsed time reaches the TTL.
        now = FULLSCREEN_AD_TTL.inWholeMilliseconds - 1
        assertTrue(ad.isAdReady)
        now++
        assertFalse(ad.isAdReady)
        // Showing the expired ad reports ADAPTER_AD_EXPIRED instead of displaying.
        ad.show(show)
        now = 0
        // This ad is destroyed right after show, before the looper runs, so only the
        // fullscreen_interstitial_leak telemetry follows, with no displayed or hidden callbacks.
        inter().apply { load(load); idle(); show(show); destroy() }
        idle()
        assertEquals(
            listOf("ADAPTER_INTERNAL_ERROR", "loaded", "ADAPTER_AD_EXPIRED", "loaded", "fullscreen_interstitial_leak"),
            events,
        )
    }

    @Test
    fun rewardedGrantsRewardOnCompletion() {
        val r = CloudXReward("coin", 5)
        VastBidRewarded(ctx, vast, VastWebView(ctx), null, OmidCreativeInfo(), r, lis, tel, clock)
            .apply { load(load); idle(); show(show); idle(); destroy() }
        // Reward telemetry comes before the listener's reward callback, and both fall between
        // impression and hidden.
        assertEquals(listOf("loaded", "displayed", "impression", "fullscreen_reward_earned", "$r", "hidden"), events)
    }
}
