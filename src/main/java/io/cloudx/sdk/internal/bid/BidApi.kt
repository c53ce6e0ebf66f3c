/*
 * Sends a bid request and parses the reply into a BidResponse. invoke runs on the IO dispatcher.
 * Each attempt takes the override file's text when a loader exists, else the body of an HTTP POST.
 * I/O failures are retried and recorded in telemetry, and a malformed response fails at once.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.*
import io.cloudx.sdk.CloudXErrorCode.*
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.util.*
import java.io.*
import java.net.*
import kotlinx.coroutines.*
import org.json.*

typealias BidResponseOverrideLoader = () -> String

/**
 * The returned loader reads the file again on every call.
 */
object BidResponseOverrideLoaderFactory {
    /** A `cloudx_bid_response.json` in the app's files dir answers every bid request; else null. */
    fun create(context: Context): BidResponseOverrideLoader? =
        File(context.filesDir, "cloudx_bid_response.json").takeIf { it.isFile }?.let { { it.readText() } }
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
    /**
     * Makes maxRetries + 1 attempts. With maxRetries = 1, two I/O failures end the call, and the
     * second attempt's error is returned.
     */
    suspend fun invoke(request: JSONObject): CXResult<BidResponse> = withContext(Dispatchers.IO) {
        // This initial NETWORK_ERROR is returned only when the loop runs zero times, which happens
        // when maxRetries is negative.
        var error = NETWORK_ERROR.toCloudXError()
        for (attempt in 0..maxRetries) {
            try {
                return@withContext jsonToBidResponse(override?.invoke() ?: post("$request")).toSuccess()
            } catch (e: JSONException) {
                // A parse error is returned without a retry, because the same response would fail
                // again.
                return@withContext INVALID_RESPONSE.toCloudXError(e.message, e).toFailure()
            } catch (e: IOException) {
                // Socket timeouts map to NETWORK_TIMEOUT and every other I/O error to
                // NETWORK_ERROR; the last attempt's code wins.
                error = (if (e is SocketTimeoutException) NETWORK_TIMEOUT else NETWORK_ERROR).toCloudXError(e.message, e)
                eventTelemetryTracker.track("bid_request_failed", mapOf("attempt" to attempt, "code" to "${error.code}"))
            }
        }
        error.toFailure()
    }

    /**
     * The same timeoutMs limits both connecting and reading.
     */
    private fun post(body: String) = (URL(endpointUrl).openConnection() as HttpURLConnection).run {
        try {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(body.toByteArray()) }
            // A status other than 200 is thrown as an IOException, so it is retried like a network
            // failure.
            if (responseCode != 200) throw IOException("HTTP $responseCode")
            inputStream.reader().readText()
        } finally {
            // The connection is released in finally, whether the request succeeds or fails.
            disconnect()
        }
    }
}
