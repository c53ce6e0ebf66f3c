package io.cloudx.sdk

/** An SDK error: its [code], a message and, where one exists, the network's wire error code. */
data class CloudXError(
    val code: CloudXErrorCode,
    val message: String? = null,
    val cause: Throwable? = null,
    val wireErrorCode: Int? = null,
)

enum class CloudXErrorCode(val code: Int) {
    NO_FILL(100),
    NETWORK_ERROR(200),
    NETWORK_TIMEOUT(201),
    SERVER_ERROR(202),
    INVALID_RESPONSE(203),
    ADAPTER_NO_FILL(300),
    ADAPTER_TIMEOUT(301),
    ADAPTER_INVALID_SERVER_EXTRAS(302),
    ADAPTER_NOT_INITIALIZED(303),
    ADAPTER_AD_NOT_READY(304),
    ADAPTER_AD_EXPIRED(305),
    ADAPTER_AD_ALREADY_SHOWN(306),
    ADAPTER_INTERNAL_ERROR(399),
}

fun CloudXErrorCode.toCloudXError(message: String? = null, cause: Throwable? = null): CloudXError =
    CloudXError(this, message ?: name, cause)
