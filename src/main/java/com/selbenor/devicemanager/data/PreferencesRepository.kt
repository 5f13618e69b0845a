/*
 * Persists device-manager settings in one preferences DataStore and exposes them through suspend
 * getters and setters, flows and synchronous checks. The suspend calls and the JSON flows read the
 * store itself. hasLockExpiry and isAlreadyClearedStorage instead read keyValues, a snapshot of
 * every key that is shared eagerly in appScope. Structured values are saved as Gson JSON strings
 * and read back through the JsonFlow classes, which give null for missing or unparseable entries.
 */
package com.selbenor.devicemanager.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.selbenor.devicemanager.broadcast.ShutdownParams
import com.selbenor.devicemanager.configurableparameters.domain.BlockedParameters
import com.selbenor.devicemanager.utils.getValue
import com.selbenor.devicemanager.utils.mapKey
import com.selbenor.devicemanager.utils.removeKey
import com.selbenor.devicemanager.utils.setJsonValue
import com.selbenor.devicemanager.utils.setValue
import com.selbenor.devicemanager.utils.toIsoString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.stateIn
import org.threeten.bp.Instant

class PreferencesRepository(appContext: Context, private val gson: Gson, appScope: CoroutineScope) {

    /**
     * The DataStore delegate is tied to the file name "preferences", and store obtains the
     * instance from the application context through it.
     */
    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "preferences")

    private val store: DataStore<Preferences> = appContext.dataStore
    /**
     * Collected eagerly in appScope from construction onward. Until the store first loads, the
     * value is emptyMap, so the synchronous checks report false during that time.
     */
    private val keyValues: StateFlow<Map<Preferences.Key<*>, Any>> = KeyValuesFlow(store.data)
        .stateIn(appScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Holds entries of the form tag_isoInstant, with one entry added per setClearedStorage call.
     */
    private val clearedStorageKey = stringSetPreferencesKey("ClearedStorage")
    private val lockExpiryKey = stringPreferencesKey("LockExpiry")
    private val supportUnblockParametersKey = booleanPreferencesKey("SupportUnblockParameters")
    private val blockedParametersKey = stringPreferencesKey("BlockedParameters")
    private val authIconVersionKey = stringPreferencesKey("AuthentIconVersion")
    private val shutdownParamsKey = stringPreferencesKey("KEY_SHUTDOWN_PARAMS")
    private val openUrlCommandKey = stringPreferencesKey("KEY_OPEN_URL_COMMAND")

    val supportUnblockParametersFlow = store.mapKey(supportUnblockParametersKey, false)
    /**
     * Re-emits on every store change. The value is null when the key is absent or its JSON fails
     * to parse.
     */
    val blockedParametersFlow: Flow<BlockedParameters?> = BlockedParametersJsonFlow(
        store.data,
        blockedParametersKey,
        store,
        gson,
        BlockedParametersTypeToken().type
    )

    /**
     * Matches the tag and the separator that setClearedStorage writes after it, so tag "ab" does
     * not match an entry written for tag "abc".
     */
    fun isAlreadyClearedStorage(tagReference: String): Boolean =
        (keyValues.value[clearedStorageKey] as? Set<*>)?.any {
            (it as String).startsWith("${tagReference}_")
        } ?: false

    /**
     * The read of the current set and the write of the enlarged copy happen in one edit
     * transaction, so concurrent calls do not drop each other's entries. For example, tag "abc"
     * adds "abc_" followed by the instant's ISO text, and a second call for the same tag keeps
     * both entries.
     */
    suspend fun setClearedStorage(tagReference: String, instant: Instant) {
        store.edit { preferences ->
            val curClearedStorage = preferences[clearedStorageKey]?.toMutableSet()
                ?: mutableSetOf()
            curClearedStorage.add("${tagReference}_${instant.toIsoString()}")
            preferences[clearedStorageKey] = curClearedStorage
        }
    }

    /**
     * Reads the cached map, so it is true for any stored string, even one that getLockExpiry
     * cannot parse.
     */
    val hasLockExpiry: Boolean
        get() = keyValues.value[lockExpiryKey] != null

    /**
     * Returns null both when no expiry is stored and when the stored text is not a valid instant.
     */
    suspend fun getLockExpiry(): Instant? =
        store.getValue(lockExpiryKey)?.let { runCatching { Instant.parse(it) }.getOrNull() }

    suspend fun setLockExpiry(expiry: Instant) {
        store.setValue(lockExpiryKey, expiry.toIsoString())
    }

    suspend fun clearLockExpiry() {
        store.removeKey(lockExpiryKey)
    }

    suspend fun setSupportUnblockParameters(forceUnlock: Boolean) {
        store.setValue(supportUnblockParametersKey, forceUnlock)
    }

    suspend fun isSupportUnblockParameters(): Boolean =
        store.getValue(supportUnblockParametersKey) ?: false

    suspend fun setBlockedParameters(parameters: BlockedParameters) {
        store.setJsonValue(blockedParametersKey, parameters, gson)
    }

    suspend fun clearBlockedParameters() {
        store.removeKey(blockedParametersKey)
    }

    suspend fun getAuthIconVersion(): String? =
        store.getValue(authIconVersionKey)

    suspend fun setAuthIconVersion(version: String) {
        store.setValue(authIconVersionKey, version)
    }

    suspend fun clearAuthIconVersion() {
        store.removeKey(authIconVersionKey)
    }
    /**
     * Builds a flow over store.data and takes only its first emission, the current snapshot. The
     * result is null if the key is missing or the JSON does not parse.
     */
    suspend fun getShutdownParams(): ShutdownParams? {
        return ShutdownParamsJsonFlow(
            store.data,
            shutdownParamsKey,
            store,
            gson,
            ShutdownParamsTypeToken().type
        ).firstOrNull()

    }

    suspend fun setShutdownParams(parameters: ShutdownParams){
        store.setJsonValue(shutdownParamsKey, parameters, gson)
    }
    suspend fun setOpenUrlCommand(url: String) {
        store.setValue(openUrlCommandKey , url)
    }

    suspend fun getOpenUrlCommand(): String? = store.getValue(openUrlCommandKey)

    suspend fun clearOpenUrlCommand() {
        store.removeKey(openUrlCommandKey)
    }


}
