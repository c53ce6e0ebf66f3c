/*
 * Turns a callback-based native adapter into a suspending load. load creates the adapter on the
 * main dispatcher and stores its continuation in pending. The listener's loaded or error callback
 * then resumes it once, and later callbacks find pending empty. Impressions and clicks go straight
 * to the tracker. destroy releases the adapter and records the destruction.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle
import android.os.SystemClock
import io.cloudx.sdk.*
import io.cloudx.sdk.adapter.*
import io.cloudx.sdk.internal.ads.*
import io.cloudx.sdk.internal.util.*
import kotlin.coroutines.resume
import kotlinx.coroutines.*

/** Creates its bid's native adapter on load (on the main thread) and reports its events. */
class NativeAdapterWrapper(
    val ad: CloudXAd,
    private val tracker: AdLifecycleTracker,
    val bidPayload: String,
    val isCloudXAd: Boolean,
    private val createAdapter: (CloudXNativeAdAdapterListener) -> CloudXNativeAdAdapter,
) : AdWrapper {
    // Set by onNativeAdLoaded; stays null until an adapter reports a load.
    var nativeAd: CloudXNativeAd? = null
        private set
    private var adapter: CloudXNativeAdAdapter? = null
    // The continuation of the load in progress, or null when none waits.
    private var pending: CancellableContinuation<CXResult<Unit>>? = null

    private val listener = object : CloudXNativeAdAdapterListener {
        override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
            this@NativeAdapterWrapper.nativeAd = nativeAd
            complete(Unit.toSuccess())
        }

        override fun onAdImpression(extraInfo: Bundle?) = tracker.trackImpression(ad.placement, null, extraInfo)

        override fun onAdClicked(extraInfo: Bundle?) = tracker.trackClick(ad.placement, null, extraInfo)

        // The error is tracked even when no load is waiting, though only a waiting load is
        // resumed.
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            tracker.trackError(error)
            complete(error.toFailure())
        }
    }

    private fun complete(result: CXResult<Unit>) {
        // Clearing before resuming makes later callbacks, such as an error after a load, do
        // nothing.
        pending?.let { pending = null; it.resume(result) }
    }

    override suspend fun load(): CXResult<Unit> = withContext(Dispatchers.Main) {
        val start = SystemClock.uptimeMillis()
        try {
            val a = createAdapter(listener).also { adapter = it }
            // pending is set before the adapter's load, so a callback fired inside that call still
            // finds the continuation.
            suspendCancellableCoroutine<CXResult<Unit>> { pending = it; a.load(CloudXAdapterLoadParams()) }
        } catch (e: Exception) {
            // Cancellation is rethrown so a caller's timeout cancels the load instead of becoming
            // ADAPTER_INTERNAL_ERROR.
            if (e is CancellationException) throw e
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(e.message, e).toFailure()
        }.also { if (it is CXResult.Success) tracker.trackLoaded(SystemClock.uptimeMillis() - start) }
    }

    override fun destroy() {
        adapter?.destroy()
        adapter = null
        tracker.trackDestroyed("destroy")
    }
}
