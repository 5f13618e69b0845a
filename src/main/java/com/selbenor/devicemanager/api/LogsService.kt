/*
 * Retrofit endpoint that posts device logs. Callers pass the headers on each call and get back
 * only the status and headers.
 */
package com.selbenor.devicemanager.api

import com.selbenor.devicemanager.facts.DeviceLogs
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface LogsService {

    /**
     * An id of abc targets device.abc.
     */
    @POST("device.{deviceId}")
    fun deviceLog(
        @Header("content-type") contentType: String,
        @Header("X-Api-Key") apiKey: String,
        @Path("deviceId") deviceId: String,
        @Body deviceLogs: DeviceLogs
    ): Single<Response<Void>>

}
