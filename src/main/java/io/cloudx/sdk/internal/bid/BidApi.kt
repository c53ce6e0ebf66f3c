package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

fun interface BidResponseOverrideLoader {
    fun load(): String
}

object BidResponseOverrideLoaderFactory {
    /** A `cloudx_bid_response.json` in the app's files dir answers every bid request; else null. */
    fun create(context: Context): BidResponseOverrideLoader? =
        File(context.filesDir, "cloudx_bid_response.json").takeIf { it.isFile }
            ?.let { f -> BidResponseOverrideLoader { f.readText() } }
}

/** Posts bid requests to [endpointUrl]; a failed attempt is retried up to [maxRetries] times. */
class BidApi(
    context: Context,
    private val endpointUrl: String,
    private val timeoutMs: Int,
    private val maxRetries: Int,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val override: BidResponseOverrideLoader?,
) {
    suspend fun invoke(request: JSONObject): CXResult<BidResponse> = withContext(Dispatchers.IO) {
        var error = CloudXErrorCode.NETWORK_ERROR.toCloudXError()
        for (attempt in 0..maxRetries) {
            try {
                return@withContext jsonToBidResponse(override?.load() ?: post(request.toString())).toSuccess()
            } catch (e: JSONException) {
                return@withContext CloudXErrorCode.INVALID_RESPONSE.toCloudXError(e.message, e).toFailure()
            } catch (e: IOException) {
                val code = if (e is SocketTimeoutException) CloudXErrorCode.NETWORK_TIMEOUT else CloudXErrorCode.NETWORK_ERROR
                error = code.toCloudXError(e.message, e)
                eventTelemetryTracker.track("bid_request_failed", mapOf("attempt" to attempt, "code" to code.name))
            }
        }
        error.toFailure()
    }

    private fun post(body: String) = (URL(endpointUrl).openConnection() as HttpURLConnection).run {
        try {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(body.toByteArray()) }
            if (responseCode != 200) throw IOException("HTTP $responseCode")
            inputStream.bufferedReader().use { it.readText() }
        } finally {
            disconnect()
        }
    }
}
