package io.cloudx.adapter.googlecommon

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Lets exactly one impression through: the first [win], by the paid event or by the fallback. */
class ImpressionLatch(private val scope: CoroutineScope, private val graceMs: Long) {
    private val won = AtomicBoolean()
    private var job: Job? = null

    fun win() = won.compareAndSet(false, true)

    /** Runs [block] after graceMs unless the latch was won meanwhile or [cancel] was called. */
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

/** Told which loader loaded its ad or failed. */
interface AdLoadCallbacks<T> {
    fun onLoaded(loader: WaterfallAdLoader<out T>)
    fun onFailed(loader: WaterfallAdLoader<out T>, error: LoadAdError)
}

/** One GMA preloader API, by preload key. */
interface GmaPreloaderFacade {
    fun start(key: String, config: PreloadConfiguration, callback: PreloadCallbackV2): Boolean
    fun isAdAvailable(key: String): Boolean
    fun pollAd(key: String): Any?
    fun destroy(key: String)
    fun destroyAll()
}
