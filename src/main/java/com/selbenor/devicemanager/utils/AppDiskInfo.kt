/*
 * Immutable record pairing a package name with its app, data and cache byte counts.
 */
package com.selbenor.devicemanager.utils

data class AppDiskInfo(val appBytes: Long, val dataBytes: Long, val cacheBytes: Long, val packageName: String) {
}
