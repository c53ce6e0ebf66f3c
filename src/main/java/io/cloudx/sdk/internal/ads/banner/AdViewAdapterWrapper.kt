/*
 * Wraps one banner adapter. It turns the adapter's listener callbacks into a replayed event flow,
 * records impressions, clicks and errors with the lifecycle tracker, and puts the loaded view into
 * a container. load subscribes to that flow, starts the adapter load, and waits for the first Load
 * or Error. If an attach is requested before the view exists, pendingAttach defers it until
 * onAdLoaded publishes loadedView. Every public operation checks the atomic destroyed flag, which
 * destroy sets exactly once before it cancels the scope and tears down the adapter and view.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.withRealizedRevenue
import io.cloudx.sdk.internal.toRealizedRevenue
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.withWireErrorCodeFrom
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.ThreadUtils

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Owns an adapter [CloudXAdViewAdapter] instance: load, lifecycle (container attach/detach), and
 * forwarding SDK events.
 */
internal class AdViewAdapterWrapper(
    internal val ad: CloudXAd,
    private val customData: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    @Volatile private var adViewContainer: CXAdViewContainer,
    override val suspendsRefreshWhileDisplayed: Boolean = false,
    private val transferable: Boolean = false,
    createBannerAdapter: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : AdViewWrapper {

    private val logger = CXLogger.forComponent("AdViewAdapterWrapper")

    /**
     * Set in onAdLoaded from timeProvider before the view is published. It stays 0 until the
     * adapter reports a load.
     */
    @Volatile
    override var loadedAtUptimeMs: Long = 0L
        private set

    /**
     * Every event emission runs in this scope. After destroy cancels it, a callback that launches
     * here emits nothing, because a coroutine started in a cancelled scope never runs its body.
     */
    private val scope = ThreadUtils.createMainScope("AdViewAdapterWrapper")

    /**
     * The replay of 4 lets a late collector still see a recent Load or Error. Examples are load's
     * first() call or a listener subscribing after a fast adapter result.
     */
    internal val _event = MutableSharedFlow<AdViewWrapperEvent>(replay = 4)
    /**
     * Null until an error arrives. After that it holds the most recent error, wire code included.
     */
    internal val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<AdViewWrapperEvent> = _event.asSharedFlow()
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent.asStateFlow()

    override val isTransferable: Boolean get() = transferable

    /**
     * The listener built here is the only way adapter results reach this wrapper's state and
     * flows.
     */
    private val bannerAdapter = createBannerAdapter(createAdapterListener())

    @Volatile
    internal var loadedView: View? = null

    @Volatile
    private var loadExtraInfo: Bundle? = null

    @Volatile
    private var realizedRevenue: RealizedRevenue? = null

    @Volatile
    private var attachedView: View? = null

    /**
     * Set when an attach arrives before any view exists. onAdLoaded clears it and retries the
     * attach.
     */
    @Volatile
    internal var pendingAttach: Boolean = false

    @Volatile
    private var refreshSuspensionListener: ((Boolean) -> Unit)? = null

    /**
     * Null before the first load and again after destroy clears loadedView.
     */
    override val viewContext: Context? get() = loadedView?.context

    /** Guards [destroy] against re-entry. */
    private val destroyed = AtomicBoolean(false)

    override val isDestroyed: Boolean get() = destroyed.get()

    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression

    override val currentAdSnapshot: CloudXAd get() = ad

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Subscribe before dispatching to avoid missing a fast result.
        val resultDeferred = scope.async {
            event.first { it is AdViewWrapperEvent.Load || it is AdViewWrapperEvent.Error }
        }
        dispatchAdapterOperation(bannerAdapter.loadThreadRequirement) {
            bannerAdapter.load(AdapterParamsFactory.createLoadParams())
        }
        // await suspends until the adapter calls onAdLoaded or onAdError. The else branch cannot
        // match, given the first() predicate. If destroy cancels the scope first, await throws
        // CancellationException.
        return when (val result = resultDeferred.await()) {
            is AdViewWrapperEvent.Error -> result.error.toFailure()
            is AdViewWrapperEvent.Load -> result.ad.toSuccess()
            else -> error("Unexpected ad-view load event: $result")
        }
    }

    override fun rebindAdViewContainer(container: CXAdViewContainer) {
        adViewContainer = container
    }

    override fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?) {
        refreshSuspensionListener = listener
    }

    override fun attachToAdViewContainer() {
        if (destroyed.get()) return
        val v = loadedView ?: run {
            pendingAttach = true
            return
        }
        // A non-null attachedView means the view is already in the container, so repeated calls
        // add nothing.
        if (attachedView != null) return
        attachedView = v
        // Re-check after assigning attachedView: if destroy() ran on the main thread between
        // the initial check and this point, bail without adding the view.
        if (destroyed.get()) {
            attachedView = null
            return
        }
        adViewContainer.onAdd(v)
        // Catches a destroy that happened while onAdd ran, and takes the view back out so it does
        // not stay in the container.
        if (destroyed.get()) {
            attachedView = null
            adViewContainer.onRemove(v)
            return
        }
        // An exception from the adapter's attach hook is logged and dropped, so it never reaches
        // the caller.
        try {
            bannerAdapter.onAttachedToAdViewContainer()
        } catch (t: Exception) {
            logger.e("onAttachedToAdViewContainer failed", t)
        }
    }

    /**
     * Idempotent teardown.
     */
    override fun destroy() {
        // getAndSet lets only the first caller continue. Any later call returns immediately.
        if (destroyed.getAndSet(true)) return
        refreshSuspensionListener = null
        scope.cancel()
        bannerAdapter.destroy()

        // Both view references are cleared before removal is posted to the main thread. A later
        // attach, suspend or resume therefore finds no view to act on.
        val wasAttached = attachedView
        attachedView = null
        loadedView = null
        if (wasAttached != null) {
            ThreadUtils.runOnMain {
                adViewContainer.onRemove(wasAttached)
            }
        }
    }

    override fun suspendRendering() {
        // The suspended flag makes repeated calls no-ops. It is set on the calling thread before
        // the main-thread work is queued.
        if (destroyed.get() || suspended) return
        suspended = true
        ThreadUtils.runOnMain {
            val v = loadedView ?: return@runOnMain
            (v as? WebView)?.onPause()
            // The view is hidden only while it is attached to a window.
            if (v.isAttachedToWindow) {
                v.visibility = View.INVISIBLE
            }
            // The view leaves the container and attachedView is cleared. resumeRendering does not
            // re-add it; a later attachToAdViewContainer does.
            if (attachedView != null) {
                attachedView = null
                adViewContainer.onRemove(v)
            }
        }
    }

    @Volatile
    internal var suspended: Boolean = false

    override fun resumeRendering() {
        if (destroyed.get() || !suspended) return
        suspended = false
        ThreadUtils.runOnMain {
            val v = loadedView ?: return@runOnMain
            (v as? WebView)?.onResume()
            v.visibility = View.VISIBLE
        }
    }

    /**
     * Carries the revenue from the latest impression. Before any impression, realizedRevenue is
     * null.
     */
    internal fun deliveredAd(): CloudXAd {
        return ad.withRealizedRevenue(realizedRevenue)
    }

    /**
     * Merges the extras captured at load with the extras from the current event, for tracking.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? {
        return mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)
    }

    private fun createAdapterListener(): CloudXAdViewAdapterListener {
        return object : CloudXAdViewAdapterListener {
            @Volatile
            private var loadDelivered = false

            override fun onAdLoaded(view: View, extraInfo: Bundle?) {
                // Set synchronously, before the coroutine below runs. An impression that arrives
                // in that gap is therefore not tracked as before-load.
                loadDelivered = true
                loadExtraInfo = extraInfo.copyExtraInfo()
                loadedAtUptimeMs = timeProvider.uptimeMillis()
                scope.launch {
                    // loadedView is published inside the scope, so the deferred attach below sees
                    // it.
                    loadedView = view
                    // An attach requested before the view was ready is completed now.
                    if (pendingAttach) {
                        pendingAttach = false
                        attachToAdViewContainer()
                    }
                    // Load is emitted after any pending attach, so a load awaiter resumes with the
                    // view already in the container.
                    _event.emit(AdViewWrapperEvent.Load(deliveredAd()))
                }
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                ThreadUtils.runOnMain {
                    if (destroyed.get()) return@runOnMain
                    // Invoked with true here and with false in onAdHidden. Both are skipped once
                    // the wrapper is destroyed.
                    refreshSuspensionListener?.invoke(true)
                    scope.launch { _event.emit(AdViewWrapperEvent.Displayed) }
                }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                // An impression that arrives before onAdLoaded is recorded separately, but it
                // still goes through normal impression tracking below.
                if (!loadDelivered) {
                    adLifecycleTracker.trackImpressionBeforeLoad(ad.placement, customData)
                }
                val impressionExtras = effectiveExtraInfo(extraInfo)
                adLifecycleTracker.trackImpression(ad.placement, customData, impressionExtras)
                // Revenue comes from the merged extras. deliveredAd is captured before the launch,
                // so the emitted event carries this impression's revenue even if another
                // impression follows.
                realizedRevenue = impressionExtras.toRealizedRevenue()
                val deliveredAd = deliveredAd()
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Impression(deliveredAd))
                }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(ad.placement, customData, effectiveExtraInfo(extraInfo))
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Click)
                }
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                ThreadUtils.runOnMain {
                    if (destroyed.get()) return@runOnMain
                    refreshSuspensionListener?.invoke(false)
                    scope.launch { _event.emit(AdViewWrapperEvent.Hidden) }
                }
            }

            override fun onAdExpanded(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Expanded)
                }
            }

            override fun onAdCollapsed(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Collapsed)
                }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                // The error is enriched with a wire error code read from extraInfo before it is
                // tracked or published.
                val errorWithWireCode = error.withWireErrorCodeFrom(extraInfo)
                adLifecycleTracker.trackError(errorWithWireCode)
                scope.launch {
                    // lastErrorEvent is updated before the Error event is emitted, so a collector
                    // that reacts to Error can already read it.
                    _lastErrorEvent.value = errorWithWireCode
                    _event.emit(AdViewWrapperEvent.Error(errorWithWireCode))
                }
            }
        }
    }

}
