/*
 * Wraps a Retrofit HttpException in an Exception whose message joins an optional prefix, the
 * request URL, the status code and the error body text, and keeps the original exception as its
 * cause.
 */
package com.selbenor.devicemanager.authentication.models

import retrofit2.HttpException

class VerboseHttpException(cause: HttpException, messagePrefix: String = "") :
    Exception(
        buildVerboseMessage(
            cause = cause,
            messagePrefix = messagePrefix
        ),
        cause
    )
private fun buildVerboseMessage(cause: HttpException, messagePrefix: String = ""): String {
    return with(cause) {
        "$messagePrefix ${this.response()?.raw()?.request?.url} ${
            this.code()
        } - ${
            this.response()?.errorBody()?.string()
        }"
    }
}
