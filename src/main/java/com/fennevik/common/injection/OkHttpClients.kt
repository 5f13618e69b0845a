package com.fennevik.common.injection

import com.fennevik.common.log.Log
import okhttp3.Cache
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import java.util.logging.Level

/**
 * The app's core HTTP client: it caches in [cache], sends [userAgent] as the User-Agent of every
 * request, keeps cookies in [cookieJar] when there is one, runs at most [maxRequestsPerHost] calls
 * at once to one host, and gives up connecting, reading or writing after [timeout].
 */
fun createOkHttpClient(
    cache: Cache,
    userAgent: String,
    deviceId: String,
    cookieJar: CommonCookieJar?,
    maxRequestsPerHost: Int,
    timeout: Long,
    timeUnit: TimeUnit
): OkHttpClient {
    Log.log(Level.FINE) { "createOkHttpClient(): client for device $deviceId, agent $userAgent" }
    return OkHttpClient.Builder()
        .cache(cache)
        .dispatcher(Dispatcher().apply { this.maxRequestsPerHost = maxRequestsPerHost })
        .connectTimeout(timeout, timeUnit)
        .readTimeout(timeout, timeUnit)
        .writeTimeout(timeout, timeUnit)
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
        }
        .apply { cookieJar?.let { cookieJar(it) } }
        .build()
}
