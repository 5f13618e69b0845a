package com.selbenor.devicemanager.utils

/**
 * Sizes are Longs; the unit is not fixed by this class.
 */
data class AppDiskInfo(val appSize: Long, val dataSize: Long, val cacheSize: Long, val applicationId: String) {
}
