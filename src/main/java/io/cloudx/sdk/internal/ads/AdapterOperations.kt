package io.cloudx.sdk.internal.ads

import android.os.Bundle

import io.cloudx.sdk.internal.util.ThreadUtils

/** The thread an adapter operation must run on. */
enum class LoadThreadRequirement { MAIN, ANY }

/** Runs [block] on the main thread when [requirement] asks for it, else on the calling thread. */
fun dispatchAdapterOperation(requirement: LoadThreadRequirement, block: () -> Unit) {
    if (requirement == LoadThreadRequirement.MAIN) ThreadUtils.runOnMain(block) else block()
}

/** Options of a wrapper's load; none yet. */
class AdWrapperLoadParams

/** A copy that later changes to the adapter's bundle do not reach. */
fun Bundle?.copyExtraInfo(): Bundle? = this?.let(::Bundle)

/** A new Bundle of [loadExtraInfo] with [eventExtraInfo]'s values over it; null when both are null. */
fun mergeEventExtraInfo(loadExtraInfo: Bundle?, eventExtraInfo: Bundle?): Bundle? =
    if (loadExtraInfo == null && eventExtraInfo == null) null
    else Bundle().apply {
        loadExtraInfo?.let(::putAll)
        eventExtraInfo?.let(::putAll)
    }
