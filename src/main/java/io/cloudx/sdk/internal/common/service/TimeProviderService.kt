package io.cloudx.sdk.internal.common.service

import android.os.SystemClock

/** The SDK's clock, replaceable where time must be controlled. */
open class TimeProviderService {
    open fun uptimeMillis(): Long = SystemClock.uptimeMillis()

    open fun currentTimeMillis(): Long = System.currentTimeMillis()
}
