/*
 * Bundles a device id with its facts; Gson writes deviceId as "device_id".
 */
package com.selbenor.devicemanager.facts

import com.google.gson.annotations.SerializedName

data class DeviceLogs(
    @SerializedName("device_id") val deviceId: String,
    val facts: List<DeviceFact<*>>
)
