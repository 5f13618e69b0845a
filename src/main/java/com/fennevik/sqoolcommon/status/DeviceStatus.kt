/*
 * Holds mutable lock, projection and battery fields (batteryLevel -1 by default) and a key
 * constant.
 */
package com.fennevik.sqoolcommon.status

data class DeviceStatus(
        var isLocked: Boolean = false,
        var isDeviceLocked: Boolean = false,
        var projectionOn: Boolean = false,
        var batteryLevel: Int = -1
)

const val DEVICE_STATUS_KEY: String = "DEVICE_STATUS_KEY"
