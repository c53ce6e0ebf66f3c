package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Loads the native ads of one placement, at most [maxConcurrentLoads] at once. With the cache on,
 * the last loaded ad is served again while younger than [cacheTtlMs].
 */
class NativeManager(
    private val placement: String,
    private val berlin: CXAdLoader<NativeAdapterWrapper>,
    private val cacheEnabled: () -> Boolean,
    private val cacheTtlMs: Long,
    private val fillSourceNotifier: BroadcastFillSourceNotifier,
    maxConcurrentLoads: Int,
    val preloadConfig: PreloadConfig,
    private val time: TimeProviderService = TimeProviderService(),
) {
    private val permits = Semaphore(maxConcurrentLoads)
    @Volatile private var cached: LoadedAd<NativeAdapterWrapper>? = null
    @Volatile private var cachedAt = 0L

    suspend fun load(): CXResult<LoadedAd<NativeAdapterWrapper>> = permits.withPermit {
        val c = cached
        if (c != null && cacheEnabled() && time.uptimeMillis() - cachedAt < cacheTtlMs) {
            fillSourceNotifier.onFill(placement, "cache")
            return c.toSuccess()
        }
        berlin.load().also {
            if (it is CXResult.Success) {
                cached = it.value
                cachedAt = time.uptimeMillis()
                fillSourceNotifier.onFill(placement, "auction")
            }
        }
    }
}
