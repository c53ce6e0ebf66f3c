/*
 * Builds native adapter params by passing the context, network, instance id, adm, server and local
 * extras, and listener through unchanged, in that order.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.*
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory

fun AdapterParamsFactory.createNativeParams(
    context: Context,
    network: String,
    instanceId: String,
    adm: String,
    bidAdapterExtras: Bundle,
    localAdapterExtras: Map<String, Any>,
    cxAdNativeAdAdapterListener: CloudXNativeAdAdapterListener,
) = CloudXNativeAdapterParams(
    context, network, instanceId, adm, bidAdapterExtras, localAdapterExtras, cxAdNativeAdAdapterListener
)
