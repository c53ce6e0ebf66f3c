package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.BidTokenCollector

import kotlinx.coroutines.CompletableDeferred

/** Where adapterJob puts the bid-token providers and collector once the adapters are resolved. */
class BidTokenWiringSeam {
    var providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider> = emptyMap()
    private val wired = CompletableDeferred<BidTokenCollector>()
    var collector: BidTokenCollector? = null
        set(value) {
            field = value
            value?.let(wired::complete)
        }

    /** The collector, once wired. */
    suspend fun awaitCollector() = collector ?: wired.await()
}
