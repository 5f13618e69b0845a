/*
 * Backs the settings repository with the platform's Secure and Global settings through the app's
 * content resolver. Reads call getInt without a default, so a missing key throws
 * SettingNotFoundException.
 */
package com.selbenor.devicemanager.annoy.data

import android.content.Context
import android.provider.Settings
import com.selbenor.devicemanager.annoy.domain.AndroidSettingsRepository

class AndroidSettingsRepositoryImpl(
    private val context: Context
) : AndroidSettingsRepository {

    override fun getSecureInt(key: String) = Settings.Secure.getInt(context.contentResolver, key)

    override fun setSecure(key: String, value: Int) {
        Settings.Secure.putInt(context.contentResolver, key, value)
    }

    override fun getGlobalInt(key: String): Int {
        return Settings.Global.getInt(context.contentResolver, key)
    }

}
