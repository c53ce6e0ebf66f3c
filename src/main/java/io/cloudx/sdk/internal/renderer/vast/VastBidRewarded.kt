package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import kotlin.time.Duration

internal class VastBidRewarded(
    context: Context,
    adm: String,
    vastWebView: VastWebView,
    playerConfig: PlayerConfig?,
    omidCreativeInfo: OmidCreativeInfo,
    private val reward: CloudXReward,
    private val listener: CloudXRewardedAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    timeProviderService: TimeProviderService,
    ttl: Duration = FullscreenBidAdapterDelegate.FULLSCREEN_AD_TTL,
    createFullscreenAd: (FullscreenAd.Listener) -> FullscreenAd = { engineListener ->
        VastFullscreenAd(
            context = context, adm = adm, vastWebView = vastWebView,
            playerConfig = playerConfig, isRewarded = true,
            omidCreativeInfo = omidCreativeInfo, listener = engineListener,
            rendererTelemetry = rendererTelemetry,
        )
    },
) : CloudXRewardedAdapter() {

    // The engine is created once, wired to the forwarding listener. ttl and createFullscreenAd can
    // be overridden to change the lifetime or supply another engine.
    private val delegate = FullscreenBidAdapterDelegate(
        rendererTelemetry,
        createFullscreenAd(createFullscreenAdListener()),
        "fullscreen_rewarded_leak",
        ttl,
        timeProviderService,
    )

    // Forwards fullscreen ad engine callbacks to the adapter listener.
    private fun createFullscreenAdListener(): FullscreenAd.Listener = object : FullscreenAd.Listener {
        // The terminal state and loaded flag are set on the delegate before onAdLoaded is
        // delivered.
        override fun onLoad() {
            delegate.markTerminalDelivered()
            delegate.markAdLoaded()
            listener.onAdLoaded()
        }

        // A load failure clears the loaded flag and reports a generic internal error.
        override fun onLoadError() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onShow() {
            listener.onAdDisplayed()
        }

        // A present failure is tracked in telemetry, then handled like a load failure.
        override fun onShowError() {
            rendererTelemetry.track("fullscreen_rewarded_present_failed")
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onImpression() {
            listener.onAdImpression()
        }

        // Completion marks the terminal state but keeps the loaded flag. Reward telemetry is
        // tracked before the listener receives the reward given to the constructor.
        override fun onComplete() {
            delegate.markTerminalDelivered()
            rendererTelemetry.track("fullscreen_reward_earned")
            listener.onUserRewarded(reward)
        }

        override fun onClick() {
            listener.onAdClicked()
        }

        // Hiding clears the loaded flag, as the error paths do, before onAdHidden.
        override fun onHide() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdHidden()
        }
    }

    override fun load(params: CloudXAdapterLoadParams) {
        delegate.load()
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Only a non-null code from the delegate produces an error at this point. Other outcomes
        // arrive through the engine callbacks.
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
