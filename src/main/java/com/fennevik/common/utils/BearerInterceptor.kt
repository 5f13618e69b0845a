/*
 * OkHttp interceptor that adds a bearer Authorization header and fixed accept and origin headers
 * to every request, using the token from setSessionToken.
 */
package com.fennevik.common.utils

import okhttp3.Interceptor
import okhttp3.Response

class BearerInterceptor : Interceptor {
    private var sessionToken: String? = null

    fun setSessionToken(sessionToken: String) {
        this.sessionToken = sessionToken
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
                .newBuilder()
                .apply {
                    // Fails every request with a RuntimeException until setSessionToken has been
                    // called.
                    val token=sessionToken?:throw RuntimeException("Session token should be defined for auth apis")
                    addHeader("Authorization", "Bearer $token")
                    addHeader("accept", "application/json, text/plain, */*")
                    addHeader("origin", "file://")
                }
                .build()
        return chain.proceed(request)
    }
}
