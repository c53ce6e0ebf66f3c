// A plain stand-in of the in-SDK native renderer: it reads the adm JSON into a native ad, draws nothing.
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import io.cloudx.sdk.*
import io.cloudx.sdk.adapter.*
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import org.json.*

/** The adm is JSON {"title", "body", "cta"}; title is required. */
class CloudXRendererNativeAdapter(
    appContext: Context,
    private val adm: String,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    private val rendererTelemetry: RendererTelemetry,
) : CloudXNativeAdAdapter() {
    override fun load(params: CloudXAdapterLoadParams) {
        val ad = try {
            JSONObject(adm).run { Ad(getString("title"), optString("body", null), optString("cta", null)) }
        } catch (e: JSONException) {
            logger.w("Bad native adm: ${e.message}")
            rendererTelemetry.track("load_error")
            listener?.onAdError(CloudXErrorCode.INVALID_RESPONSE.toCloudXError("Bad native adm: ${e.message}", e))
            return
        }
        rendererTelemetry.track("loaded")
        listener?.onNativeAdLoaded(ad)
    }

    override fun destroy() {
        listener = null
    }

    private class Ad(override val title: String?, override val body: String?, override val callToAction: String?) :
        CloudXNativeAd()
}
