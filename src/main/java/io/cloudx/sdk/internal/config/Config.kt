package io.cloudx.sdk.internal.config

/** The SDK config: the auction endpoint, the ad cache and the config-wide ad unit settings. */
data class Config(
    val auctionEndpointUrl: String,
    val adCacheConfig: AdCacheConfig = AdCacheConfig(),
    val arbiterEnabled: Boolean = false,
    val maxConcurrentLoads: Int = 1,
) {
    data class AdCacheConfig(val enabled: Boolean = false, val preloadCommitRateFloorPct: Int = 0)

    sealed interface AdUnit {
        /** [maxConcurrentLoads] overrides the config's value when set. */
        data class Native(
            val id: String,
            val name: String,
            val bidResponseTimeoutMillis: Int = 3_000,
            val bidRequestMaxRetries: Int = 1,
            val adapterLoadTimeoutMillis: Long = 10_000,
            val adCacheEnabled: Boolean = false,
            val cacheTtlMs: Long? = null,
            val arbiterEnabled: Boolean = true,
            val maxConcurrentLoads: Int? = null,
        ) : AdUnit
    }
}

/** The arbiter runs for a unit only when both the config and the unit enable it. */
fun isArbiterEnabledFor(config: Config, adUnit: Config.AdUnit.Native) =
    config.arbiterEnabled && adUnit.arbiterEnabled

/** The unit's limit, else the config's; at least one. */
fun resolveMaxConcurrentLoads(config: Config, adUnit: Config.AdUnit.Native) =
    (adUnit.maxConcurrentLoads ?: config.maxConcurrentLoads).coerceAtLeast(1)
