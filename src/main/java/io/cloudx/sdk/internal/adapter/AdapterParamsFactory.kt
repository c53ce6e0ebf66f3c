package io.cloudx.sdk.internal.adapter

import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

/** Builds the params the SDK hands to adapters. */
object AdapterParamsFactory {
    fun createLoadParams(): CloudXAdapterLoadParams = CloudXAdapterLoadParams()
}
