package io.cloudx.sdk.internal.renderer

/** Where the in-SDK renderers report their named events. */
interface RendererTelemetry {
    fun track(event: String)
}

/** The creative kinds the in-SDK renderer serves. */
enum class CreativeType { BANNER, VIDEO, NATIVE }
