package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError

/** Versions and capabilities of an adapter package (its `MetadataProvider` object). */
abstract class CloudXAdapterMetadataProvider {
    abstract val adapterVersion: String
    abstract val networkSdkVersion: String
    abstract val minimumSdkVersion: String
    abstract val minimumSdkVersionCode: Int
    abstract val adapterApiVersion: Int
    abstract val extras: Bundle
}

enum class CloudXAdapterAdFormat {
    BANNER, MREC, INTERSTITIAL, REWARDED, NATIVE, NATIVE_BANNER, NATIVE_MREC;

    companion object {
        fun names(vararg formats: CloudXAdapterAdFormat): ArrayList<String> =
            formats.mapTo(ArrayList()) { it.name }
    }
}

/**
 * An adapter package's `Initializer` object. It starts the network with its [extras] and calls
 * [onComplete] with null on success or the error.
 */
interface CloudXAdapterInitializer {
    fun initialize(context: Context, extras: Bundle, testMode: Boolean, onComplete: (CloudXError?) -> Unit)
}

/** An adapter package's `NativeAdFactory` object. */
interface CloudXNativeAdapterFactory {
    fun create(params: CloudXNativeAdapterParams): CloudXNativeAdAdapter
}

/** An adapter package's `RewardedAdFactory` object. */
interface CloudXRewardedAdapterFactory {
    fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter
}

/** An adapter package's `AdViewAdFactory` object (banner and MREC). */
interface CloudXAdViewAdapterFactory {
    fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter
}

/** An adapter package's `BidRequestExtrasProvider` object: the network's bid token for a format. */
interface CloudXAdapterBidRequestExtrasProvider {
    suspend fun invoke(context: Context, adFormat: CloudXAdFormat): Map<String, String>?
}
