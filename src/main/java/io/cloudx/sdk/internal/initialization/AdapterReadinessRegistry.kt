package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.ads.AdapterInitOutcome

import kotlinx.coroutines.CompletableDeferred

import java.util.concurrent.ConcurrentHashMap

/** Each started adapter's initialization outcome, by network. */
class AdapterReadinessRegistry {
    private val inits = ConcurrentHashMap<AdNetwork, CompletableDeferred<AdapterInitOutcome>>()

    /** Registers [network]'s initialization; complete the answer once it concludes. */
    fun register(network: AdNetwork) = inits.getOrPut(network) { CompletableDeferred() }

    /** Suspends until [network]'s initialization concluded; NotRegistered when none was started. */
    suspend fun await(network: AdNetwork) = inits[network]?.await() ?: AdapterInitOutcome.NotRegistered
}
