package com.selbenor.devicemanager.injection

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Names the device to the back end: every call carries its id in the [HEADER] header.
 */
class AddDeviceIdHeaderInterceptor(private val deviceId: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header(HEADER, deviceId).build())

    companion object {
        const val HEADER = "X-Device-Id"
    }
}
