package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError

/** The outcome of an SDK operation: a value or the error that stopped it. */
sealed class CXResult<out T> {
    data class Success<out T>(val value: T) : CXResult<T>()
    data class Failure(val error: CloudXError) : CXResult<Nothing>()
}

fun <T> T.toSuccess(): CXResult<T> = CXResult.Success(this)

fun CloudXError.toFailure(): CXResult<Nothing> = CXResult.Failure(this)
