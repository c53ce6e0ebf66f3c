/*
 * Tests the SoltaLin rewarded adapter against the Google Mobile Ads mediation stubs. The load
 * helper plays the mediation host and records each callback into events. The show test then drives
 * the ad captured from onSuccess and checks that show events reach the callback object that
 * onSuccess returned.
 */
package net.soltalin.sdk.adapter

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.*
import com.google.android.gms.ads.rewarded.RewardItem
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoltaLinAdapterTest {
    private val events = mutableListOf<String>()
    private var ad: MediationRewardedAd? = null
    private val app = RuntimeEnvironment.getApplication()

    private val shown = object : MediationRewardedAdCallback {
        override fun onVideoStart() { events += "start" }
        override fun reportAdImpression() { events += "impression" }
        override fun reportAdClicked() { events += "click" }
        override fun onVideoComplete() { events += "complete" }
        override fun onUserEarnedReward(reward: RewardItem) { events += "reward ${reward.amount}" }
        override fun onAdClosed() { events += "closed" }
        override fun onAdFailedToShow(error: AdError) { events += "show failed ${error.code}" }
    }

    // The host's part: create the adapter, load with a configuration and a callback.
    private fun load(unit: String, throwOnSuccess: Boolean = false) {
        events.clear()
        // A blank value here makes the load fail, as the second case shows.
        val params = Bundle().apply { putString("ad_unit_id", unit) }
        SoltaLinAdapter().loadRewardedAd(
            MediationRewardedAdConfiguration(app, params),
            object : MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> {
                override fun onSuccess(a: MediationRewardedAd): MediationRewardedAdCallback {
                    ad = a
                    events += "loaded"
                    // Throwing after onSuccess has recorded loaded lets a test check that the
                    // adapter catches the failure and reports it through onFailure with its own
                    // domain.
                    check(!throwOnSuccess) { "boom" }
                    return shown
                }
                override fun onFailure(error: AdError) { events += "failed ${error.domain}" }
            })
        // Runs the tasks posted to the main looper so that callbacks have arrived before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loadReportsSuccessAndFailures() {
        load("unit-1")
        assertEquals(listOf("loaded"), events)
        assertTrue(ad is SoltaLinRewardedAd)
        load(" ")
        // The failure carries the Google Mobile Ads domain rather than the adapter's own.
        assertEquals(listOf("failed com.google.android.gms.ads"), events)
        load("unit-1", throwOnSuccess = true)
        assertEquals(listOf("loaded", "failed net.soltalin.sdk.adapter"), events)
    }

    @Test
    fun showReportsToOnSuccessCallback() {
        load("unit-1")
        events.clear()
        // An application context is not an activity, so the show fails with code 102 and no other
        // event.
        ad!!.showAd(app)
        assertEquals(listOf("show failed 102"), events)
        events.clear()
        ad!!.showAd(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertEquals(listOf("start", "impression", "complete", "reward 1", "closed"), events)
    }
}
