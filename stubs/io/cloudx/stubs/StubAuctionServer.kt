// A plain stand-in of the CloudX auction service: answers each bid request with its ad unit's bids.
package io.cloudx.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** Serves POST [url] on loopback; [bids] holds the bids set up per ad unit id. */
class StubAuctionServer : AutoCloseable {
    val bids = ConcurrentHashMap<String, List<JSONObject>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/auction"

    init {
        server.createContext("/auction") { ex ->
            val unit = JSONObject(ex.requestBody.reader().readText()).getJSONObject("adUnit").getString("id")
            val out = JSONObject().put("id", UUID.randomUUID().toString())
                .put("bids", JSONArray(bids[unit].orEmpty())).toString().toByteArray()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start()
    }

    /** One bid JSON as the service sends it. */
    fun bid(network: String, price: Double, adm: String, creativeType: String? = null, adUnitId: String? = null): JSONObject =
        JSONObject().put("network", network).put("price", price).put("adm", adm).put("creativeType", creativeType)
            .put("ext", JSONObject().put("ad_unit_id", adUnitId))

    override fun close() = server.stop(0)
}
