package io.cloudx.adapter.googlewaterfall

import android.content.Context
import android.os.Bundle

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.nativead.NativeAd

import io.cloudx.adapter.googlewaterfall.prefetch.GooglePrefetchWorker
import io.cloudx.adapter.googlewaterfall.prefetch.GooglePreloader
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.*
import io.cloudx.sdk.internal.CXLogger

private fun log(part: String) = CXLogger.forComponent("GoogleWaterfall$part")

/** Starts the prefetch worker and the preloader for the ad unit ids listed in the init extras. */
internal object Initializer : CloudXAdapterInitializer {
    override fun initialize(context: Context, extras: Bundle, testMode: Boolean, onComplete: (CloudXError?) -> Unit) {
        fun ids(format: String) = extras.getStringArrayList("${format}_ad_unit_ids").orEmpty()
        WorkerHolder.install(GooglePrefetchWorker(context, ids("banner"), ids("native"), log("Prefetch")).apply { start() })
        PreloaderHolder.install(
            GooglePreloader(ids("interstitial"), ids("rewarded"), ids("app_open"), log("Preload")).apply { start() }
        )
        onComplete(null)
    }
}

internal object NativeAdFactory : CloudXNativeAdapterFactory {
    override fun create(params: CloudXNativeAdapterParams): CloudXNativeAdAdapter = with(params) {
        GoogleWaterfallNativeAdapter(context, adm, bidAdapterExtras, listener, log("Native"))
    }
}

internal object RewardedAdFactory : CloudXRewardedAdapterFactory {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter = with(params) {
        GoogleWaterfallRewardedAdapter(adm, bidAdapterExtras, reward, listener, log("Rewarded"))
    }
}

internal object AdViewAdFactory : CloudXAdViewAdapterFactory {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter = with(params) {
        GoogleWaterfallBannerAdapter(adm, bidAdapterExtras, listener, log("Banner"))
    }
}

internal object WorkerHolder {
    @Volatile private var worker: GooglePrefetchWorker? = null
    fun get() = worker
    fun install(value: GooglePrefetchWorker?) { worker = value }
}

internal object PreloaderHolder {
    @Volatile private var preloader: GooglePreloader? = null
    fun get() = preloader
    fun install(value: GooglePreloader?) { preloader = value }
}

internal fun getAdUnitId(serverExtras: Bundle): String? = serverExtras.getString("ad_unit_id")

/** The native adapter's checks of the `ad_unit_id` extra and the adm: the error, or null when they pass. */
internal fun adUnitError(adm: String, serverExtras: Bundle): CloudXError? {
    val id = getAdUnitId(serverExtras)
    val message = if (id.isNullOrBlank()) "Google Ads ad_unit_id is null or empty"
    else if (adm != id) "Bid adm $adm does not match server ad_unit_id $id"
    else return null
    return CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(message)
}

/** The impression extras of a paid event, as the native adapter builds them. */
internal fun revenueBundle(adValue: AdValue, adUnitId: String) = Bundle().apply {
    putLong("valueMicros", adValue.valueMicros)
    putString("currencyCode", adValue.currencyCode)
    putInt("precisionType", adValue.precisionType)
    putString("adUnitId", adUnitId)
}

internal class GoogleWaterfallCloudXNativeAd(val ad: NativeAd, private val logger: CloudXLogger) : CloudXNativeAd() {
    override val title get() = ad.headline
    override val body get() = ad.body
    override val callToAction get() = ad.callToAction

    override fun destroy() {
        logger.d("Native ad destroyed")
        ad.destroy()
    }
}
