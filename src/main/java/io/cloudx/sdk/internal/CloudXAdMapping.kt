/*
 * Builds the publisher's CloudXAd from a bid, with revenue as the bid price; AdType maps by
 * upper-casing, e.g. Rewarded to REWARDED.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.*
import io.cloudx.sdk.internal.bid.BidContext

fun BidContext.toCloudXAd(adFormat: CloudXAdFormat, placement: String?) =
    CloudXAd(adFormat, placement, adUnitId, bid.adNetwork.networkName, bid.price)

fun AdType.toCloudXAdFormat() = CloudXAdFormat.valueOf(name.uppercase())
