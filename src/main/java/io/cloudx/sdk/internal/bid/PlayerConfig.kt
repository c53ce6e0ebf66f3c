package io.cloudx.sdk.internal.bid

/** The bid's video player options; nothing reads them yet. */
class PlayerConfig
