package io.cloudx.sdk.internal.renderer

import android.app.Activity

/** A fullscreen ad engine: loads its creative once, shows it and reports through [Listener]. */
interface FullscreenAd {
    fun load()
    fun show(activity: Activity)
    fun destroy()

    interface Listener {
        fun onLoad()
        fun onLoadError()
        fun onShow()
        fun onShowError()
        fun onImpression()
        fun onClick()
        fun onHide()
        fun onComplete()
    }
}
