package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.webkit.WebView

/** The WebView the VAST player renders its creative in. */
class VastWebView(context: Context) : WebView(context)
