/*
 * Builds Retrofit instances that share one OkHttpClient while each may add its own interceptors
 * and a forced cache lifetime. All three getters go through one private builder that normalizes
 * the base URL, derives the per-call client and registers converters; they differ only in call
 * adapter and body converter. The companion makes header interceptors for callers to pass back in.
 */
package com.fennevik.common.services

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import java.util.Locale

class RetrofitFactory(
    private val converterFactory: GsonConverterFactory?,
    private val client: OkHttpClient
) {

    /**
     * Never mutates the shared client: interceptors are added only for a non-empty set, and the
     * cache rewriter only for a positive cacheDuration.
     */
    private fun getRetrofitBuilder(
        endpoint: String,
        interceptors: Set<Interceptor>?,
        cacheDuration: Long,
        converterFactory: Converter.Factory? = this.converterFactory
    ): Retrofit.Builder {
        return Retrofit.Builder().apply {
            // Retrofit requires the base URL to end with a slash
            baseUrl(if (!endpoint.endsWith("/") && endpoint.isNotEmpty()) "$endpoint/" else endpoint)
            var _client = client
            if (!interceptors.isNullOrEmpty()) {
                _client = client.newBuilder().apply {
                    interceptors.forEach {
                        addInterceptor(it)
                    }
                }.build()
            }
            // Added as a network interceptor, so the rewritten header is on the response the HTTP
            // cache stores.
            client(_client.run {
                if (cacheDuration > 0) {
                    newBuilder().apply {
                        addNetworkInterceptor(CacheInterceptor(cacheDuration))
                    }.build()
                } else this
            })
            // Retrofit tries factories in order, so String and primitive bodies go to scalars and
            // the rest to the second factory, a default Gson when none was given.
            addConverterFactory(ScalarsConverterFactory.create())
            addConverterFactory(converterFactory ?: GsonConverterFactory.create())
        }
    }

    @JvmOverloads
    fun getRetrofit(
        endpoint: String,
        interceptors: Set<Interceptor>? = null,
        cacheDuration: Long = 0
    ): Retrofit {
        return getRetrofitBuilder(endpoint, interceptors, cacheDuration).build()
    }

    @JvmOverloads
    fun getRxRetrofit(
        endpoint: String,
        interceptors: Set<Interceptor>? = null,
        cacheDuration: Long = 0
    ): Retrofit {
        // Adds an RxJava 2 adapter so service methods can return reactive types.
        return getRetrofitBuilder(endpoint, interceptors, cacheDuration)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
    }

    @JvmOverloads
    fun getXmlRetrofit(
        endpoint: String,
        interceptors: Set<Interceptor>? = null,
        cacheDuration: Long = 0
    ): Retrofit {
        // Replaces the JSON converter with a non-strict XML one.
        return getRetrofitBuilder(
            endpoint,
            interceptors,
            cacheDuration,
            SimpleXmlConverterFactory.createNonStrict()
        ).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
    }

    companion object {
        /**
         * Headers are appended, so an existing Accept gets a second value; a null apikey or
         * authToken omits that header.
         */
        fun makeBasicInterceptor(apikey: String?, authToken: String?, language: String): Set<Interceptor> {
            return setOf(Interceptor { chain ->
                chain.proceed(chain.request().newBuilder().also {
                    it.addHeader("Accept", "application/json")
                    it.addHeader("Accept-Language", language)
                    if (apikey != null) {
                        it.addHeader("apikey", apikey)
                    }
                    if (authToken != null) {
                        it.addHeader("Authorization", "Bearer $authToken")
                    }
                }.build())
            })
        }
    }

    // Forces successful responses to be cached for the given number of seconds
    private class CacheInterceptor(private val cacheDuration: Long) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val response = chain.proceed(chain.request())
            return if (!response.isSuccessful || cacheDuration <= 0) {
                response
            } else {
                response.newBuilder().apply {
                    removeHeader("Pragma")
                    header("Cache-Control", String.format(Locale.US, "max-age=%d", cacheDuration))
                }.build()
            }
        }
    }
}
