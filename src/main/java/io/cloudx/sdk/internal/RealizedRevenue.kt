package io.cloudx.sdk.internal

import android.os.Bundle

import io.cloudx.sdk.CloudXAd

/** What a network's paid event says an impression earned. */
data class RealizedRevenue(val value: Double, val currency: String?, val precisionType: Int)

/** The paid event's revenue in these extras (valueMicros, currencyCode, precisionType); null without valueMicros. */
fun Bundle?.toRealizedRevenue(): RealizedRevenue? =
    if (this == null || !containsKey("valueMicros")) null
    else RealizedRevenue(getLong("valueMicros") / 1_000_000.0, getString("currencyCode"), getInt("precisionType"))

/** This ad carrying [revenue]; the same ad when there is none. */
fun CloudXAd.withRealizedRevenue(revenue: RealizedRevenue?): CloudXAd =
    if (revenue == null) this
    else copy(realizedRevenue = revenue.value, realizedRevenueCurrency = revenue.currency)
