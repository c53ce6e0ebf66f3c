package io.cloudx.sdk.internal.renderer.vast

/** Size of the mute control's touch target and its inset from the container's corner, in px. */
internal data class MuteControlLayout(val touchTargetPx: Int, val insetPx: Int)
