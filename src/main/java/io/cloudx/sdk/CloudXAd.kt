package io.cloudx.sdk

/** The reward a rewarded ad grants. */
data class CloudXReward(val label: String, val amount: Int)

enum class CloudXAdFormat { BANNER, MREC, INTERSTITIAL, REWARDED, NATIVE }

/** What the publisher learns of a served ad. */
data class CloudXAd(
    val adFormat: CloudXAdFormat,
    val placement: String?,
    val adUnitId: String,
    val networkName: String,
    val revenue: Double,
    val realizedRevenue: Double? = null,
    val realizedRevenueCurrency: String? = null,
)
