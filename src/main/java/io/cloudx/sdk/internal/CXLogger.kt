package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogger

/** Loggers of the SDK's own parts. */
object CXLogger {
    fun forComponent(component: String): CloudXLogger = CloudXLogger("CX:$component")

    fun forAdUnit(component: String, adUnitId: String): CloudXLogger =
        CloudXLogger("CX:$component:$adUnitId")
}
