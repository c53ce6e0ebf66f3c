/*
 * Finds each bidder's adapter objects by reflection, starts their initializations and records the
 * outcomes for later waiters. For each bidder, resolveAndInitialize derives a package from the
 * network name and checks the adapter's minimum SDK version code. It registers a readiness
 * deferred, and the initializer's callback completes it as Ready or Failed. The factories from the
 * accepted packages go to a callback and are also returned. The wiring seam and the collector
 * builder let token collection wait until the collector exists.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.bid.BidTokenCollector
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.BidTokenStore
import io.cloudx.sdk.internal.config.AppLovinInitializationConfig
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess

import kotlinx.coroutines.CompletableDeferred

import java.util.concurrent.ConcurrentHashMap

/** This SDK's version, 4.2.0, coded as major*1_000_000 + minor*1_000 + patch. */
const val SDK_VERSION_CODE = 4_002_000

class InitializationService(val adapterService: AdapterService = AdapterService()) {
    /**
     * Besides returning the collector, this sets it on tokenRefiller, so later refills go through
     * this collector.
     */
    companion object {
        /** The collector over [adapterBidRequestExtrasProviders]; [tokenRefiller] refills through it. */
        fun buildBidTokenCollector(
            config: Config,
            appContext: Context,
            adapterReadiness: AdapterReadinessRegistry,
            metricsTelemetryTracker: MetricsTelemetryTracker,
            bidTokenStore: BidTokenStore,
            bidTokenCoalescer: BidTokenCollectionCoalescer,
            tokenRefiller: BidTokenRefiller,
            extrasTimeoutMsFor: (AdNetwork) -> Long,
            sessionTokenTarget: Pair<String, CloudXAdFormat>?,
            adapterBidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
        ) = BidTokenCollector(
            appContext, adapterReadiness, metricsTelemetryTracker, bidTokenStore, bidTokenCoalescer,
            extrasTimeoutMsFor, sessionTokenTarget, adapterBidRequestExtrasProviders,
        ).also { tokenRefiller.collector = it }
    }
}

/** Each started adapter initialization's outcome, by network. */
class AdapterReadinessRegistry {
    /**
     * One deferred per network; a missing key means that network's initialization never started.
     */
    private val inits = ConcurrentHashMap<AdNetwork, CompletableDeferred<AdapterInitOutcome>>()

    /** Registers [network]'s initialization; complete the answer when it concludes. */
    fun register(network: AdNetwork) = inits.getOrPut(network) { CompletableDeferred() }

    /** Suspends until [network]'s initialization concluded; NotRegistered when none started. */
    suspend fun await(network: AdNetwork) = inits[network]?.await() ?: AdapterInitOutcome.NotRegistered
}

/** Where adapterJob puts the bid-token providers and collector once the adapters are resolved. */
class BidTokenWiringSeam {
    /**
     * A plain field: assigning it notifies no waiter.
     */
    var providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider> = emptyMap()
    /**
     * Completed by the first non-null collector assignment; later completions are ignored.
     */
    private val wired = CompletableDeferred<BidTokenCollector>()
    var collector: BidTokenCollector? = null
        set(value) {
            field = value
            value?.let(wired::complete)
        }

    /**
     * Returns the current collector without waiting when one is set; otherwise suspends until the
     * first non-null assignment. Assigning null wakes no one.
     */
    suspend fun awaitCollector() = collector ?: wired.await()
}

/** Finds each bidder's adapter package by reflection and starts its initialization. */
class AdapterService(private val sdkVersionCode: Int = SDK_VERSION_CODE) {
    private val logger = CXLogger.forComponent("AdapterService")

    /**
     * Bidders are handled in order, and every branch for a bidder ends in skip or in starting its
     * initializer. The result is always Success, even when every bidder was skipped.
     */
    fun resolveAndInitialize(
        appContext: Context,
        bidders: List<AppLovinInitializationConfig.Bidder>,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        adapterReadiness: AdapterReadinessRegistry,
        testModeEnabled: Boolean,
        onAdapterFactoriesResolved: (AdapterFactories) -> Unit,
        onSdkInitTriggered: (AdNetwork) -> Unit,
    ): CXResult<AdapterFactories> {
        val found = mutableMapOf<AdNetwork, String>()
        for (b in bidders) {
            val name = b.networkName
            // Logs the skip and records it in telemetry under the raw network name.
            fun skip(reason: String) {
                logger.w("Adapter $name skipped: $reason")
                eventTelemetryTracker.track("adapter_skipped", mapOf("network" to name, "reason" to reason))
            }
            // A name with no matching AdNetwork is skipped without any reflection.
            val network = AdNetwork.fromNetworkName(name) ?: run { skip("unknown network"); continue }
            // Underscores are removed from the name, so "foo_bar" looks in
            // io.cloudx.adapter.foobar.
            val pkg = "io.cloudx.adapter." + name.replace("_", "")
            // A missing or mistyped metadata provider counts as minimum 0, so it sets no version
            // requirement.
            val min = (obj(pkg, "MetadataProvider") as? CloudXAdapterMetadataProvider)?.minimumSdkVersionCode ?: 0
            val init = obj(pkg, "Initializer") as? CloudXAdapterInitializer
            // The version check comes first, so an adapter that is too new is skipped even when it
            // has an initializer.
            if (min > sdkVersionCode) skip("needs SDK version code $min")
            else if (init == null) skip("no initializer")
            else {
                found[network] = pkg
                // Registered before initialize, so a callback that fires at once still finds the
                // deferred. getOrPut reuses the deferred of a repeated network, and a second
                // completion of it is ignored.
                val outcome = adapterReadiness.register(network)
                init.initialize(appContext, b.initExtras, testModeEnabled) { e ->
                    metricsTelemetryTracker.track("adapter_init", mapOf("network" to name, "error" to e?.message))
                    // A null error means Ready, and any error means Failed.
                    outcome.complete(if (e == null) AdapterInitOutcome.Ready else AdapterInitOutcome.Failed)
                }
                // Reported once initialization has started, not once it has concluded.
                onSdkInitTriggered(network)
            }
        }
        // Factories are looked up only in accepted packages, and a missing or mistyped object is
        // left out of its map.
        val factories = AdapterFactories(
            found.objects("NativeAdFactory"), found.objects("RewardedAdFactory"),
            found.objects("AdViewAdFactory"), found.objects("BidRequestExtrasProvider"),
        )
        onAdapterFactoriesResolved(factories)
        return factories.toSuccess()
    }

    /**
     * Reads the static INSTANCE field of a Kotlin object; a missing class or field gives null.
     */
    private fun obj(pkg: String, name: String): Any? = try {
        Class.forName("$pkg.$name").getField("INSTANCE").get(null)
    } catch (e: ReflectiveOperationException) {
        null
    }

    /**
     * The reified cast drops any object that is not a T.
     */
    private inline fun <reified T> Map<AdNetwork, String>.objects(name: String): Map<AdNetwork, T> =
        entries.mapNotNull { (n, pkg) -> (obj(pkg, name) as? T)?.let { n to it } }.toMap()
}
