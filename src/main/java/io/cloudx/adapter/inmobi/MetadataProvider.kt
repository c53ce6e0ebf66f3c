/*
 * Reports this adapter's metadata to the CloudX SDK. It supplies the version constants, the
 * minimum SDK version name and code from BuildConfig, and an extras bundle naming the supported ad
 * formats.
 */
package io.cloudx.adapter.inmobi

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = AdapterVersion
    override val networkSdkVersion: String = InMobiSdkVersion
    override val minimumSdkVersion: String = BuildConfig.MINIMUM_SDK_VERSION_NAME
    override val minimumSdkVersionCode: Int = BuildConfig.MINIMUM_SDK_VERSION_CODE
    override val adapterApiVersion: Int = 1

    /**
     * A getter, not a stored value: each read builds a new Bundle, so a caller that edits the one
     * it gets leaves later reads unaffected.
     */
    override val extras: Bundle
        get() = Bundle().apply {
            putStringArrayList(
                "supportedAdFormats",
                CloudXAdapterAdFormat.names(
                    CloudXAdapterAdFormat.BANNER,
                    CloudXAdapterAdFormat.MREC,
                    CloudXAdapterAdFormat.INTERSTITIAL,
                    CloudXAdapterAdFormat.REWARDED,
                    CloudXAdapterAdFormat.NATIVE,
                    CloudXAdapterAdFormat.NATIVE_BANNER,
                    CloudXAdapterAdFormat.NATIVE_MREC
                )
            )
        }
}
