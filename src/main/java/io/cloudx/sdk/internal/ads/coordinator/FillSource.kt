package io.cloudx.sdk.internal.ads.coordinator

import android.content.Context
import android.content.Intent

data class PreloadConfig(
    val enabled: Boolean,
    val cacheEnabled: Boolean,
    val cacheCommitRateFloorPct: Int,
    val adCacheGlobalEnabled: Boolean,
    val cacheTtlMs: Long,
)

/** A set positive [ttlMs] capped at [maxMs], else [defaultMs]. */
fun resolveFillTtl(ttlMs: Long?, defaultMs: Long, maxMs: Long): Long =
    ttlMs?.takeIf { it > 0 }?.coerceAtMost(maxMs) ?: defaultMs

/** Broadcasts, within the app's package, where a placement's fill came from ("auction" or "cache"). */
class BroadcastFillSourceNotifier(private val context: Context) {
    fun onFill(placement: String, source: String) = context.sendBroadcast(
        Intent(ACTION).setPackage(context.packageName)
            .putExtra("placement", placement).putExtra("fill_source", source)
    )

    companion object {
        const val ACTION = "io.cloudx.sdk.FILL_SOURCE"
    }
}
