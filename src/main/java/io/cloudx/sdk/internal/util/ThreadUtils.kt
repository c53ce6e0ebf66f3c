package io.cloudx.sdk.internal.util

import android.os.Handler
import android.os.Looper

import io.cloudx.sdk.internal.CXLogger

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ThreadUtils {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** A main-thread scope whose failed children are logged and do not cancel it. */
    fun createMainScope(name: String): CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main + CoroutineName(name) +
            CoroutineExceptionHandler { _, t -> CXLogger.forComponent(name).e("Uncaught", t) }
    )

    /** Runs [block] now when on the main thread, else posts it there. */
    fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
