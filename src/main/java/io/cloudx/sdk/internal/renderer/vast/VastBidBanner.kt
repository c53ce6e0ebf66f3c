/*
 * Works out the mute control's touch target and inset in pixels. Each is scaled from dp by density
 * and clamped so it fits the container's smaller side.
 */
package io.cloudx.sdk.internal.renderer.vast

internal fun calculateMuteControlLayout(
    containerWidthPx: Int,
    containerHeightPx: Int,
    density: Float,
): MuteControlLayout {
    val targetMinDimensionPx = (48f * density).toInt()
    val minDimensionPx = minOf(containerWidthPx, containerHeightPx)
    val touchTargetPx = minOf(targetMinDimensionPx, minDimensionPx).coerceAtLeast(0)
    // For example, at density 2 in a 300x60 container the 96 px target clamps to 60. That leaves
    // maxInset 0, so the inset is 0.
    val maxInsetPx = ((minDimensionPx - touchTargetPx) / 2).coerceAtLeast(0)
    val insetPx = minOf((4f * density).toInt(), maxInsetPx)
    return MuteControlLayout(touchTargetPx = touchTargetPx, insetPx = insetPx)
}
