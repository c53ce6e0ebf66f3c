package io.cloudx.sdk.internal.ads.nativead

import android.os.SystemClock
import io.cloudx.sdk.internal.ads.*
import io.cloudx.sdk.internal.ads.coordinator.*
import io.cloudx.sdk.internal.util.*
import kotlinx.coroutines.sync.*

/**
 * Loads the native ads of one placement, at most [maxConcurrentLoads] at once. With the cache on,
 * the last loaded ad is served again while younger than [cacheTtlMs].
 */
class NativeManager(
    private val placement: String,
    private val adLoader: CXAdLoader<NativeAdapterWrapper>,
    private val cacheEnabled: () -> Boolean,
    private val cacheTtlMs: Long,
    private val fillSourceNotifier: BroadcastFillSourceNotifier,
    maxConcurrentLoads: Int,
    val preloadConfig: PreloadConfig,
) {
    private val permits = Semaphore(maxConcurrentLoads)
    @Volatile private var cached: LoadedAd<NativeAdapterWrapper>? = null
    @Volatile private var cachedAt = 0L

    suspend fun load(): CXResult<LoadedAd<NativeAdapterWrapper>> = permits.withPermit {
        val c = cached
        if (c != null && cacheEnabled() && SystemClock.uptimeMillis() - cachedAt < cacheTtlMs) {
            fillSourceNotifier.onFill(placement, "cache")
            return c.toSuccess()
        }
        adLoader.load().also {
            if (it !is CXResult.Success) return it
            cached = it.value
            cachedAt = SystemClock.uptimeMillis()
            fillSourceNotifier.onFill(placement, "auction")
        }
    }
}
