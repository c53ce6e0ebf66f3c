package io.cloudx.sdk.internal.renderer.omid

/** The creative's Open Measurement details; nothing reads them yet. */
class OmidCreativeInfo
