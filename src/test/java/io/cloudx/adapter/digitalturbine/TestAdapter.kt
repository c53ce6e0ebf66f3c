/*
 * Test adapter pieces: an initializer and a bid-request extras provider.
 */
package io.cloudx.adapter.digitalturbine

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.*
import io.cloudx.sdk.adapter.*

// AdapterJobTest's adapter; ready in test mode only.
object Initializer : CloudXAdapterInitializer {
    // Calls onComplete at once: null in test mode, an ADAPTER_INTERNAL_ERROR otherwise.
    override fun initialize(context: Context, extras: Bundle, testMode: Boolean, onComplete: (CloudXError?) -> Unit) =
        onComplete(if (testMode) null else CloudXError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR))
}

object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider {
    /**
     * The single extra t holds the format's string form.
     */
    override suspend fun invoke(context: Context, adFormat: CloudXAdFormat) = mapOf("t" to "$adFormat")
}
