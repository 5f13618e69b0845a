/*
 * Retrofit call whose onboarding answer is the parsed body of devices/me.
 */
package com.selbenor.devicemanager.api

import com.selbenor.devicemanager.model.QauldronModel
import io.reactivex.Single
import retrofit2.http.GET

interface QauldronService {

    @GET("devices/me")
    fun isOnboarded(): Single<QauldronModel>
}
