// The README's example: a caller that initializes the google waterfall adapter, runs a native
// auction against the stand-in auction server and loads the winning ad, under Robolectric.
package io.cloudx.example

import android.os.Bundle
import android.os.Looper
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.bid.*
import io.cloudx.sdk.internal.config.AppLovinInitializationConfig
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.*
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.stubs.StubAuctionServer
import java.time.Duration
import kotlinx.coroutines.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric supplies Android classes such as Bundle and Looper on the JVM, so the
 * initialization, auction and load below run as an ordinary JUnit test.
 */
@RunWith(RobolectricTestRunner::class)
class NativeAdExample {
    /** Runs [block] on the main thread, letting the paused main looper work until it is done. */
    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        // async on Dispatchers.Main posts the block to the main looper's queue; nothing in it runs
        // until the loop below idles that looper.
        val job = CoroutineScope(Dispatchers.Main).async(block = block)
        // The loop has no limit of its own: it ends only once the block has finished, with a value
        // or an exception.
        while (!job.isCompleted) {
            // idleFor moves the looper's clock 10 ms forward and runs the tasks due by then, so
            // posted work and delays on Main both advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The real sleep lets work on other threads move on before the next idle.
            Thread.sleep(5)
        }
        // The job is complete here, so await returns its value at once or rethrows the block's
        // exception.
        return runBlocking { job.await() }
    }

    /**
     * use closes the server after the body, also when the body throws.
     */
    @Test
    fun run() = StubAuctionServer().use { server ->
        val app = RuntimeEnvironment.getApplication()
        val config = Config(server.url)
        val metrics = MetricsTelemetryTracker()
        val events = EventTelemetryTracker()
        // readiness, store and refiller go both to initialization and to the native manager below,
        // so what initialization gathers is what the auction and load use; seam goes only to
        // initialization.
        val readiness = AdapterReadinessRegistry()
        val seam = BidTokenWiringSeam()
        val store = BidTokenStore()
        val refiller = BidTokenRefiller()
        // Initializer reads the "<format>_ad_unit_ids" list, so this provisions "gw-native" for
        // native prefetch.
        val extras = Bundle().apply { putStringArrayList("native_ad_unit_ids", arrayListOf("gw-native")) }

        // A failed initialization makes the cast to CXResult.Success throw, which ends the run.
        val factories = onMain {
            (InitializationService().adapterJob(
                app, AppLovinInitializationConfig(listOf(AppLovinInitializationConfig.Bidder("google_waterfall", extras))),
                metrics, events, readiness, testModeEnabled = true, bidTokenSeam = seam,
                onAdapterFactoriesResolved = { println("Adapters ready: ${it.nativeAds.keys}") },
                config = config, bidTokenStore = store, bidTokenCoalescer = BidTokenCollectionCoalescer(),
                tokenRefiller = refiller, extrasTimeoutMsFor = { 1_000L }, sessionTokenTarget = null,
                bidTokenPrefetcher = BidTokenPrefetcher(seam),
            ) as CXResult.Success).value
        }

        // The bid is registered under "feed", the id of the ad unit created below, and names
        // "gw-native", the one unit provisioned in the extras above.
        server.bids["feed"] = listOf(server.bid("google_waterfall", 1.25, "gw-native", adUnitId = "gw-native"))
        // The trailing lambda sends readiness waits to the same registry that initialization
        // filled.
        val manager = NativeManagerFactory(
            app, "app-key", config, factories, SessionMetricsTracker(), events, metrics,
            BidSignalsProvider(store), refiller,
        ) { readiness.await(it) }.createNativeManager(
            Config.AdUnit.Native("feed", "Feed"), { "home" }, { null }, { emptyMap() }, { emptyMap() },
        )

        // load also runs on main through onMain; either outcome is printed rather than asserted.
        when (val result = onMain { manager.load() }) {
            is CXResult.Success -> with(result.value) {
                // nativeAd is nullable, so a missing native ad prints "null" for the title and the
                // call to action.
                println("Loaded ${ad.networkName} ad at ${ad.revenue} for placement ${ad.placement}: " +
                    "\"${adWrapper.nativeAd?.title}\" / ${adWrapper.nativeAd?.callToAction}")
            }
            is CXResult.Failure -> println("No ad: ${result.error}")
        }
    }
}
