/*
 * Guards one FullscreenAd through load, readiness, expiry and a single show. load and show set
 * pending, and markTerminalDelivered clears it; destroy reports leakEvent when something is still
 * pending. Readiness and show depend on loadedAt, which markAdLoaded sets from the time provider
 * and clearAdLoaded resets.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours

/** Load, readiness, expiry and show checks shared by the fullscreen bid adapters. */
class FullscreenBidAdapterDelegate(
    private val rendererTelemetry: RendererTelemetry,
    private val fullscreenAd: FullscreenAd,
    private val leakEvent: String,
    private val ttl: Duration,
    private val timeProviderService: TimeProviderService,
) {
    private var loadStarted = false
    private var loadedAt: Long? = null
    private var shown = false

    // A load or show was started and no terminal callback has come since.
    private var pending = false

    fun load() {
        // Only the first call starts a load, even when that load later fails.
        if (loadStarted) return
        loadStarted = true
        pending = true
        fullscreenAd.load()
    }

    fun markAdLoaded() {
        loadedAt = timeProviderService.uptimeMillis()
    }

    fun clearAdLoaded() {
        loadedAt = null
    }

    fun markTerminalDelivered() {
        pending = false
    }

    /**
     * Expiry is inclusive. With the one-hour TTL of 3,600,000 ms, an ad loaded at uptime 1,000 is
     * expired from uptime 3,601,000.
     */
    private fun expired(at: Long) = timeProviderService.uptimeMillis() - at >= ttl.inWholeMilliseconds

    val isAdReady: Boolean
        get() = loadedAt?.let { !expired(it) } == true

    /** Starts the show and returns null, or returns why it cannot start. */
    fun show(activity: Activity): CloudXErrorCode? {
        val at = loadedAt
        return when {
            // The checks run in order, so an ad already shown reports ALREADY_SHOWN even if it was
            // cleared or has expired.
            shown -> CloudXErrorCode.ADAPTER_AD_ALREADY_SHOWN
            at == null -> CloudXErrorCode.ADAPTER_AD_NOT_READY
            expired(at) -> CloudXErrorCode.ADAPTER_AD_EXPIRED
            else -> {
                shown = true
                pending = true
                fullscreenAd.show(activity)
                null
            }
        }
    }

    fun destroy() {
        // A load or show still waiting for its terminal callback at destroy is reported as
        // leakEvent before the ad is destroyed.
        if (pending) rendererTelemetry.track(leakEvent)
        fullscreenAd.destroy()
    }

    companion object {
        val FULLSCREEN_AD_TTL: Duration = 1.hours
    }
}
