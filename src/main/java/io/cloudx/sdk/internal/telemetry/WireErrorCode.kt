package io.cloudx.sdk.internal.telemetry

import android.os.Bundle

import io.cloudx.sdk.CloudXError

/** The extra-info key under which an adapter reports the network's own error code (an Int). */
const val WIRE_ERROR_CODE_KEY = "wireErrorCode"

/** This error with the wire error code [extraInfo] carries, if any. */
fun CloudXError.withWireErrorCodeFrom(extraInfo: Bundle?): CloudXError =
    if (extraInfo?.containsKey(WIRE_ERROR_CODE_KEY) == true) copy(wireErrorCode = extraInfo.getInt(WIRE_ERROR_CODE_KEY))
    else this
