// A plain stand-in for the VAST player: it checks the adm and replays the callbacks of a full play.
package io.cloudx.sdk.internal.renderer.vast

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

/**
 * Reports every outcome through listener on the main thread, posted via handler, so callbacks
 * arrive only after load or show has returned.
 */
class VastFullscreenAd(
    context: Context,
    private val adm: String,
    vastWebView: VastWebView,
    playerConfig: PlayerConfig?,
    private val isRewarded: Boolean,
    omidCreativeInfo: OmidCreativeInfo,
    private val listener: FullscreenAd.Listener,
    rendererTelemetry: RendererTelemetry,
) : FullscreenAd {
    /**
     * destroy empties this handler's queue, dropping any callback that has not run yet.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun load() {
        // A parse error or malformed adm yields false rather than an exception.
        val ok = runCatching {
            val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(InputSource(StringReader(adm)))
            // Needs a VAST root and non-blank text in the first MediaFile; a VAST document whose
            // first MediaFile is only whitespace fails.
            doc.documentElement.tagName == "VAST" &&
                doc.getElementsByTagName("MediaFile").item(0)?.textContent?.isNotBlank() == true
        }.getOrDefault(false)
        handler.post { if (ok) listener.onLoad() else listener.onLoadError() }
    }

    override fun show(activity: Activity) {
        handler.post {
            listener.onShow()
            listener.onImpression()
            // Completion is reported only for rewarded ads, between impression and hide.
            if (isRewarded) listener.onComplete()
            listener.onHide()
        }
    }

    override fun destroy() {
        handler.removeCallbacksAndMessages(null)
    }
}
