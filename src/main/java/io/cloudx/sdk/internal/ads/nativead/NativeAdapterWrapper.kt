package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Creates its bid's native adapter on load (on the main thread) and reports its events. */
class NativeAdapterWrapper(
    val ad: CloudXAd,
    private val tracker: AdLifecycleTracker,
    val bidPayload: String,
    val isCloudXAd: Boolean,
    private val createAdapter: (CloudXNativeAdAdapterListener) -> CloudXNativeAdAdapter,
    private val time: TimeProviderService = TimeProviderService(),
) : AdWrapper {
    var nativeAd: CloudXNativeAd? = null
        private set
    private var adapter: CloudXNativeAdAdapter? = null
    private var pending: CancellableContinuation<CXResult<Unit>>? = null

    private val listener = object : CloudXNativeAdAdapterListener {
        override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
            this@NativeAdapterWrapper.nativeAd = nativeAd
            complete(Unit.toSuccess())
        }

        override fun onAdImpression(extraInfo: Bundle?) = tracker.trackImpression(ad.placement, null, extraInfo)

        override fun onAdClicked(extraInfo: Bundle?) = tracker.trackClick(ad.placement, null, extraInfo)

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            tracker.trackError(error)
            complete(error.toFailure())
        }
    }

    private fun complete(result: CXResult<Unit>) {
        pending?.let { pending = null; it.resume(result) }
    }

    override suspend fun load(): CXResult<Unit> = withContext(Dispatchers.Main) {
        val start = time.uptimeMillis()
        try {
            val a = createAdapter(listener).also { adapter = it }
            suspendCancellableCoroutine<CXResult<Unit>> { pending = it; a.load(CloudXAdapterLoadParams()) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(e.message, e).toFailure()
        }.also { if (it is CXResult.Success) tracker.trackLoaded(time.uptimeMillis() - start) }
    }

    override fun destroy() {
        adapter?.destroy()
        adapter = null
        tracker.trackDestroyed("destroy")
    }
}
