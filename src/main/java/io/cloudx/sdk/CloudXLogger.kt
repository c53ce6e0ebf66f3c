/*
 * Passes each message to android.util.Log at debug, warning or error level under the logger's
 * fixed tag.
 */
package io.cloudx.sdk

import android.util.Log

/** Logs under one [tag] through android.util.Log. */
open class CloudXLogger(val tag: String) {
    fun d(message: String) {
        Log.d(tag, message)
    }

    fun w(message: String) {
        Log.w(tag, message)
    }

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
