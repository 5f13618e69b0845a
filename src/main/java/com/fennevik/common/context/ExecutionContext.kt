/*
 * Bundles app, build, device and environment details plus a Crypter into one read-only value with
 * generated equals and copy.
 */
package com.fennevik.common.context

import java.io.File

data class ExecutionContext(
    val applicationId: String,
    val version: String,
    val versionCode: Int,
    val filesDirectory: File,
    val cacheDirectory: File,
    val worldReadableDirectory: File,
    val userAgentString: String,
    val isProduction: Boolean,
    val environment: String,
    val deviceId: String,
    val deviceName: String,
    val deviceModelHash: String,
    val deviceType: DeviceType,
    val screenSize: ScreenSize,
    val platform: Platform,
    val crypter: Crypter,
    val connectivityCheckBaseURL: String,
    val osName: String
) {
    /**
     * Function form of the platform property; the property's JVM getter is getPlatform, so this
     * adds a separate platform() call.
     */
    fun platform() = platform
}
