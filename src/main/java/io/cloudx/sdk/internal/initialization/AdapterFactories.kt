package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXNativeAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork

/** The factories of the initialized adapters, by network. */
data class AdapterFactories(
    val nativeAds: Map<AdNetwork, CloudXNativeAdapterFactory> = emptyMap(),
    val rewardedAds: Map<AdNetwork, CloudXRewardedAdapterFactory> = emptyMap(),
    val adViewAds: Map<AdNetwork, CloudXAdViewAdapterFactory> = emptyMap(),
    val adapterBidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider> = emptyMap(),
)
