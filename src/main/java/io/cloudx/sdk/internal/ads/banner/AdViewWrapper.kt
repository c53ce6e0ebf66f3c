package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.LoadThreadRequirement
import io.cloudx.sdk.internal.util.CXResult

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** One banner ad: its load, its place in a container and its events. */
interface AdViewWrapper {
    val bidPayload: String
    val suspendsRefreshWhileDisplayed: Boolean
    val loadedAtUptimeMs: Long
    val event: SharedFlow<AdViewWrapperEvent>
    val lastErrorEvent: StateFlow<CloudXError?>
    val isTransferable: Boolean
    val viewContext: Context?
    val isDestroyed: Boolean
    val didFireImpression: Boolean
    val currentAdSnapshot: CloudXAd
    fun trackDestroyed(reason: String)
    suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd>
    fun rebindAdViewContainer(container: CXAdViewContainer)
    fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?)
    fun attachToAdViewContainer()
    fun destroy()
    fun suspendRendering()
    fun resumeRendering()
}

sealed interface AdViewWrapperEvent {
    data class Load(val ad: CloudXAd) : AdViewWrapperEvent
    data class Error(val error: CloudXError) : AdViewWrapperEvent
    data object Displayed : AdViewWrapperEvent
    data class Impression(val ad: CloudXAd) : AdViewWrapperEvent
    data object Click : AdViewWrapperEvent
    data object Hidden : AdViewWrapperEvent
    data object Expanded : AdViewWrapperEvent
    data object Collapsed : AdViewWrapperEvent
}

/** Where a banner wrapper puts its loaded view. */
interface CXAdViewContainer {
    fun onAdd(view: View)
    fun onRemove(view: View)
}

/** The SDK's banner container: shows the banner view it is given, centred. */
class CXAdViewContainerLayout(context: Context) : FrameLayout(context), CXAdViewContainer {
    override fun onAdd(view: View) =
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

    override fun onRemove(view: View) = removeView(view)
}

/** Banner adapters build views, so their operations run on the main thread. */
val CloudXAdViewAdapter.loadThreadRequirement: LoadThreadRequirement
    get() = LoadThreadRequirement.MAIN
