/*
 * Turns a failed Result from a Retrofit call into app-level errors. Timeouts, refused connections,
 * unknown or unreachable hosts and TLS handshake failures become ConnectivityException. HTTP
 * errors go through the optional parser, or else become VerboseHttpException. Other errors pass
 * through unchanged, and a success is left untouched.
 */
package com.selbenor.devicemanager.utils

import com.selbenor.devicemanager.authentication.models.ConnectivityException
import com.selbenor.devicemanager.authentication.models.VerboseHttpException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import retrofit2.HttpException

fun <R, T : R> Result<T>.mapRetrofitExceptions(
    parseHttpErrors: ((HttpException) -> Throwable)? = null
): Result<R> =
    recoverCatching {
        // recoverCatching catches this rethrow, so the Result stays a failure whose cause is the
        // mapped exception.
        throw when (it) {
            is SocketTimeoutException, is ConnectException,
            is UnknownHostException, is NoRouteToHostException, is SSLHandshakeException -> ConnectivityException(
                it
            )

            is HttpException -> parseHttpErrors?.invoke(it) ?: VerboseHttpException(it)
            else -> it
        }
    }
        .onFailure {
            // Cancellation must keep propagating instead of being wrapped in the result
            if (it is CancellationException) throw it
        }
