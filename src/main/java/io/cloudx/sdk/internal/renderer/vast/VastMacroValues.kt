package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/** Playback and error state for [VastMacros.substitute]; a null value leaves its macro empty. */
internal data class VastMacroValues(
    val contentPlayhead: Duration? = null,
    val assetUri: String? = null,
    val errorCode: Int? = null,
)
