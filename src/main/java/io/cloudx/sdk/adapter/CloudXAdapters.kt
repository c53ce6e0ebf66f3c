/*
 * Sets out the contract between SDK and adapters: abstract adapters per format that load and
 * destroy (fullscreen ones also show and report readiness), and listener interfaces through which
 * an adapter reports load, impression, click and error events, each with an optional extras
 * Bundle.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import android.view.View

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

/** A native ad as an adapter hands it to the SDK. */
abstract class CloudXNativeAd {
    /**
     * Nullable: the google waterfall ad returns NativeAd's headline, body and call to action as
     * they are.
     */
    abstract val title: String?
    abstract val body: String?
    abstract val callToAction: String?
    open fun destroy() {}
}

abstract class CloudXNativeAdAdapter {
    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun destroy()
}

interface CloudXNativeAdAdapterListener {
    fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
}

/** Base of the fullscreen adapters. */
abstract class CloudXFullscreenAdapter {
    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun show(params: CloudXAdapterShowParams)
    /**
     * The google waterfall helper reports true from a taken ad until it is released or destroyed.
     */
    abstract val isAdReady: Boolean
    abstract fun destroy()
}

abstract class CloudXInterstitialAdapter : CloudXFullscreenAdapter()

abstract class CloudXRewardedAdapter : CloudXFullscreenAdapter()

interface CloudXInterstitialAdapterListener {
    fun onAdLoaded(extraInfo: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
}

/**
 * A rewarded listener gets every interstitial event plus the reward grant.
 */
interface CloudXRewardedAdapterListener : CloudXInterstitialAdapterListener {
    fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle? = null)
}

abstract class CloudXAdViewAdapter {
    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun destroy()

    /** Called once the loaded view is in the publisher's container. */
    open fun onAttachedToAdViewContainer() {}
}

interface CloudXAdViewAdapterListener {
    fun onAdLoaded(view: View, extraInfo: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
    fun onAdExpanded(extraInfo: Bundle? = null)
    fun onAdCollapsed(extraInfo: Bundle? = null)
    /**
     * Extras may carry the network's wire error code, as the banner adapter puts under
     * WIRE_ERROR_CODE_KEY.
     */
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
}
