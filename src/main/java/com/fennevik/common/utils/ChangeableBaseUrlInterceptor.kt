/*
 * OkHttp interceptor that sends every request to the scheme, host and port of a URL chosen at
 * runtime through setHost, keeping the request's path and query.
 */
package com.fennevik.common.utils

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

class ChangeableBaseUrlInterceptor : Interceptor {

    @Volatile
    private var host: HttpUrl? = null

    lateinit var baseUrl:String
        private set

    fun setHost(url: String){
        baseUrl=url
        // If the string does not parse, host becomes null, so requests pass through unchanged
        // while baseUrl still records the string.
        host = url.toHttpUrlOrNull()
    }


    override fun intercept(chain: Interceptor.Chain): Response {
        var request = host
                ?.let { chain.request().url.newBuilder().scheme(it.scheme).host(it.toUrl().toURI().host).port(it.port).build() }
                ?.let { newUrl -> chain.request().newBuilder().url(newUrl).build() }
                ?:chain.request()

        return chain.proceed(request)
    }


}
