/*
 * Persists shortcut lists and a retry flag in a Preferences DataStore named shortcuts_preferences,
 * and filters fetched shortcut lists down to usable entries. The two lists are stored as JSON
 * strings under separate keys and read back with Gson, while the flag is a plain boolean. Each
 * getter reads one snapshot of the store and returns, rather than observing later changes.
 */
package com.selbenor.devicemanager.shortcuts

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selbenor.devicemanager.utils.getValue
import com.selbenor.devicemanager.utils.setJsonValue
import com.selbenor.devicemanager.utils.setValue
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

class ShortcutsRepository(private val context: Context) {

    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "shortcuts_preferences")

    private val store = context.dataStore
    private val shortcutInfoKey = stringPreferencesKey("shortcut_info")
    private val localShortcutInfoKey = stringPreferencesKey("local_shortcut_info")
    private val shortcutsForceRetryKey = booleanPreferencesKey("shortcuts_force_retry")

    // Keeps web shortcuts and app shortcuts whose package can be launched.
    fun cleanUpShortcutsResponse(shortcutsResponse: List<ShortcutInfo>): List<ShortcutInfo> {
        // Duplicates, judged by ShortcutInfo equality, collapse to their first occurrence before
        // filtering. An entry with a non-empty webLink is kept without any package check.
        return shortcutsResponse.distinct().filter { shortcut ->
            if (shortcut.webLink.isNullOrEmpty()) {
                if (shortcut.packageName.isNullOrEmpty()) {
                    return@filter false
                }

                // A null launch intent means the package is not installed or has no launcher
                // activity, so the entry is dropped.
                val launchIntent =
                    context.packageManager.getLaunchIntentForPackage(shortcut.packageName)
                if (launchIntent == null) {
                    return@filter false
                }
            }
            true
        }
    }

    suspend fun getShortcutInfo(): List<ShortcutInfo>? {
        val gson = Gson()
        val type = object : TypeToken<List<ShortcutInfo>>() {}.type
        // firstOrNull takes only the current snapshot. A missing key and JSON that Gson fails to
        // parse both yield null, so callers cannot tell the two cases apart.
        return store.data.map { preferences ->
            preferences[shortcutInfoKey]?.let { json ->
                runCatching { gson.fromJson<List<ShortcutInfo>>(json, type) }.getOrNull()
            }
        }.firstOrNull()
    }

    suspend fun setShortcutInfo(shortcutInfo: List<ShortcutInfo?>?) {
        return store.setJsonValue(shortcutInfoKey, shortcutInfo)
    }

    suspend fun getLocalShortcutInfo(): List<LocalShortcutInfo>? {
        val gson = Gson()
        val type = object : TypeToken<List<LocalShortcutInfo>>() {}.type
        return store.data.map { preferences ->
            preferences[localShortcutInfoKey]?.let { json ->
                runCatching { gson.fromJson<List<LocalShortcutInfo>>(json, type) }.getOrNull()
            }
        }.firstOrNull()
    }

    suspend fun setLocalShortcutInfo(localShortcutInfo: List<LocalShortcutInfo?>?) {
        return store.setJsonValue(localShortcutInfoKey, localShortcutInfo)
    }

    suspend fun getShortcutsForceRetry(): Boolean {
        // An unset flag reads as false.
        return store.getValue(shortcutsForceRetryKey) ?: false
    }

    suspend fun setShortcutsForceRetry(forceRetry: Boolean) {
        return store.setValue(shortcutsForceRetryKey, forceRetry)
    }
}
