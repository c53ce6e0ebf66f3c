package io.cloudx.adapter.googlecommon

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.*

/** Lets exactly one impression through: the first [win], by the paid event or by the fallback. */
class ImpressionLatch(private val scope: CoroutineScope, private val graceMs: Long) {
    private val won = AtomicBoolean()
    private var job: Job? = null

    fun win() = won.compareAndSet(false, true)

    fun scheduleFallback(block: () -> Unit) {
        cancel()
        job = scope.launch {
            delay(graceMs)
            if (win()) block()
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }
}

/** Loads one ad of type [T]; after [detachForServe] its events no longer reach the load callbacks. */
interface WaterfallAdLoader<T> {
    fun load(callbacks: AdLoadCallbacks<in T>)
    fun pause() {}
    fun resume() {}
    fun destroy()
    fun detachForServe()
}

interface AdLoadCallbacks<T> {
    fun onLoaded(loader: WaterfallAdLoader<out T>)
    fun onFailed(loader: WaterfallAdLoader<out T>, error: LoadAdError)
}

interface GmaPreloaderFacade {
    fun start(key: String, config: PreloadConfiguration, callback: PreloadCallbackV2): Boolean
    fun isAdAvailable(key: String): Boolean
    fun pollAd(key: String): Any?
    fun destroy(key: String)
    fun destroyAll()
}
