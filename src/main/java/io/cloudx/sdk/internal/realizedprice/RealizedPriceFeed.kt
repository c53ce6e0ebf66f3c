package io.cloudx.sdk.internal.realizedprice

import java.util.concurrent.ConcurrentHashMap

/** The last realized price (in currency units) of each ad unit, fed by impressions. */
class RealizedPriceFeed {
    private val prices = ConcurrentHashMap<String, Double>()

    fun onImpression(adUnitId: String, price: Double) {
        prices[adUnitId] = price
    }

    fun lastPrice(adUnitId: String): Double? = prices[adUnitId]
}
