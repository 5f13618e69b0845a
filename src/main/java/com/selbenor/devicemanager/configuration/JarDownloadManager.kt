/*
 * Extensions build a network-only download request for a payload and test whether jar items all
 * share one payload.
 */
package com.selbenor.devicemanager.configuration

import com.selbenor.devicemanager.model.JarPayloadItem
import com.selbenor.devicemanager.model.Payload
import okhttp3.CacheControl
import okhttp3.Request

val Payload.downloadRequest: Request
    get() = Request.Builder()
        .url(this.getActualUrl())
        .cacheControl(CacheControl.FORCE_NETWORK)
        .build()

/**
 * An empty list yields true.
 */
val List<JarPayloadItem>.haveSamePayload: Boolean
    get() = isEmpty() || (get(0).payload.let { payload -> map { it.payload }.all { it.sameAs(payload) } })
