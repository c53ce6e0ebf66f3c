/*
 * Holds what the SDK passes to adapters: per-load extras, the Activity a fullscreen show needs,
 * and the per-bid creation data that each format's params extend with its own listener, plus the
 * reward for rewarded ads.
 */
package io.cloudx.sdk.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXReward

/** Per-load options handed to an adapter's load. */
class CloudXAdapterLoadParams(val extras: Bundle = Bundle.EMPTY)

class CloudXAdapterShowParams(val activity: Activity)

/** What an adapter factory gets to build one adapter instance for a bid. */
open class CloudXAdapterParams(
    val context: Context,
    val network: String,
    val instanceId: String,
    val adm: String,
    val bidAdapterExtras: Bundle,
    val localAdapterExtras: Map<String, Any>,
)

/**
 * The google_waterfall factories pass adm and bidAdapterExtras on as the bid's ad unit and server
 * extras, which its adapters check against each other.
 */
class CloudXNativeAdapterParams(
    context: Context, network: String, instanceId: String, adm: String,
    bidAdapterExtras: Bundle, localAdapterExtras: Map<String, Any>,
    val listener: CloudXNativeAdAdapterListener,
) : CloudXAdapterParams(context, network, instanceId, adm, bidAdapterExtras, localAdapterExtras)

class CloudXRewardedAdapterParams(
    context: Context, network: String, instanceId: String, adm: String,
    bidAdapterExtras: Bundle, localAdapterExtras: Map<String, Any>,
    val reward: CloudXReward,
    val listener: CloudXRewardedAdapterListener,
) : CloudXAdapterParams(context, network, instanceId, adm, bidAdapterExtras, localAdapterExtras)

class CloudXAdViewAdapterParams(
    context: Context, network: String, instanceId: String, adm: String,
    bidAdapterExtras: Bundle, localAdapterExtras: Map<String, Any>,
    val listener: CloudXAdViewAdapterListener,
) : CloudXAdapterParams(context, network, instanceId, adm, bidAdapterExtras, localAdapterExtras)
