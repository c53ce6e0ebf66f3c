package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.renderer.CreativeType
import org.json.JSONObject

/** One bid; [adapterExtras] are the server extras for the network's adapter, [payload] its JSON. */
data class Bid(
    val adNetwork: AdNetwork,
    val creativeType: CreativeType?,
    val adm: String,
    val adapterExtras: Bundle,
    val price: Double,
    val payload: String = "",
)

/** An auction's bids, best first; [payload] is the response JSON. */
class BidResponse(val auctionId: String, val bids: List<Bid>, val payload: String)

class BidContext(
    val adUnitId: String,
    val adType: AdType,
    val auctionId: String,
    val bid: Bid,
    val auctionPayload: String,
) {
    val bidPayload get() = bid.payload
}

/**
 * Drops bids of unknown networks and CloudX bids without a known creativeType (the in-SDK
 * renderer needs one), and sorts the rest best first.
 */
fun jsonToBidResponse(json: String): BidResponse {
    val o = JSONObject(json)
    val a = o.getJSONArray("bids")
    val bids = (0 until a.length()).mapNotNull { i ->
        val b = a.getJSONObject(i)
        val net = AdNetwork.fromNetworkName(b.getString("network")) ?: return@mapNotNull null
        val type = CreativeType.entries.firstOrNull { it.name == b.optString("creativeType") }
        if (net == AdNetwork.CloudX && type == null) return@mapNotNull null
        val ext = b.optJSONObject("ext") ?: JSONObject()
        val extras = Bundle().apply { ext.keys().forEach { putString(it, ext.getString(it)) } }
        Bid(net, type, b.getString("adm"), extras, b.getDouble("price"), b.toString())
    }.sortedByDescending { it.price }
    return BidResponse(o.getString("id"), bids, json)
}

/** A request's bid signals: each network's bid token. */
class BidSignalsProvider(private val tokens: BidTokenStore? = null) {
    fun signals(): Map<AdNetwork, Map<String, String>> =
        AdNetwork.entries.mapNotNull { n -> tokens?.get(n)?.let { n to it } }.toMap()
}
