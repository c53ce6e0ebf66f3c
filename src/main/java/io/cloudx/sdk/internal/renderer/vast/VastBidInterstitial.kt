/*
 * Presents a VAST creative as an interstitial through a fullscreen ad engine built by
 * createFullscreenAd. The engine gets a listener that updates the shared
 * FullscreenBidAdapterDelegate, then forwards each event to the adapter listener. The delegate
 * also handles load, show, readiness and destroy. Load, show-error and hide callbacks mark the
 * terminal state and clear or set the loaded flag before the listener is notified.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import kotlin.time.Duration

internal class VastBidInterstitial(
    context: Context,
    adm: String,
    vastWebView: VastWebView,
    playerConfig: PlayerConfig?,
    omidCreativeInfo: OmidCreativeInfo,
    private val listener: CloudXInterstitialAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    timeProviderService: TimeProviderService,
    ttl: Duration = FullscreenBidAdapterDelegate.FULLSCREEN_AD_TTL,
    createFullscreenAd: (FullscreenAd.Listener) -> FullscreenAd = { engineListener ->
        VastFullscreenAd(
            context = context, adm = adm, vastWebView = vastWebView,
            playerConfig = playerConfig, isRewarded = false,
            omidCreativeInfo = omidCreativeInfo, listener = engineListener,
            rendererTelemetry = rendererTelemetry,
        )
    },
) : CloudXInterstitialAdapter() {

    // The engine is created once, here, with the forwarding listener. The ttl default and the
    // replaceable createFullscreenAd factory let a different lifetime or engine be supplied.
    private val delegate = FullscreenBidAdapterDelegate(
        rendererTelemetry,
        createFullscreenAd(createFullscreenAdListener()),
        "fullscreen_interstitial_leak",
        ttl,
        timeProviderService,
    )

    // Forwards fullscreen ad engine callbacks to the adapter listener.
    private fun createFullscreenAdListener(): FullscreenAd.Listener = object : FullscreenAd.Listener {
        // A successful load records the terminal state and the loaded flag on the delegate before
        // the listener hears onAdLoaded.
        override fun onLoad() {
            delegate.markTerminalDelivered()
            delegate.markAdLoaded()
            listener.onAdLoaded()
        }

        // On a load failure the loaded flag is cleared and the listener gets a generic internal
        // error, since the engine reports no cause.
        override fun onLoadError() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        // Display, impression and click events pass straight to the listener and leave the
        // delegate state unchanged.
        override fun onShow() {
            listener.onAdDisplayed()
        }

        // On a present failure, telemetry is tracked before the same state reset and internal
        // error as a load failure.
        override fun onShowError() {
            rendererTelemetry.track("fullscreen_interstitial_present_failed")
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onImpression() {
            listener.onAdImpression()
        }

        override fun onClick() {
            listener.onAdClicked()
        }

        // On hide, the loaded flag is cleared just as on the error paths.
        override fun onHide() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdHidden()
        }

        // An interstitial has no reward, so completion is ignored.
        override fun onComplete() {}
    }

    override fun load(params: CloudXAdapterLoadParams) {
        delegate.load()
    }

    override fun show(params: CloudXAdapterShowParams) {
        // A non-null code from the delegate is turned into an ad error here. When it is null, no
        // error is raised by this method.
        val code = delegate.show(params.activity)
        if (code != null) {
            listener.onAdError(code.toCloudXError())
        }
    }

    override val isAdReady: Boolean
        get() = delegate.isAdReady

    override fun destroy() {
        delegate.destroy()
    }
}
