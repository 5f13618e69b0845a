/*
 * Integer read and write access to secure and global device settings.
 */
package com.selbenor.devicemanager.annoy.domain

interface AndroidSettingsRepository {
    fun getSecureInt(key: String): Int
    fun setSecure(key: String, value: Int)
    fun getGlobalInt(key: String): Int
}
