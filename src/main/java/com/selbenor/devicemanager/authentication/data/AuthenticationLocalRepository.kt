/*
 * Keeps the device's authentication settings and session state. The current access token lives in
 * a StateFlow that mirrors StorageRepository and is loaded once in the background at construction,
 * so token reads null until that load ends. The realm name, shared-device info, captive portal and
 * LDAP configuration live in a Preferences DataStore. The last three are stored as Gson JSON,
 * written by updateJson and read back by getJsonKey or inline Gson calls that yield null on
 * unreadable JSON. The last login name and the browser-login flag share the same store.
 */
package com.selbenor.devicemanager.authentication.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selbenor.devicemanager.authentication.AccessToken
import com.selbenor.devicemanager.authentication.StorageRepository
import com.selbenor.devicemanager.authentication.models.AuthenticationOptions
import com.selbenor.devicemanager.authentication.models.CaptivePortal
import com.selbenor.devicemanager.authentication.models.LDAPConfiguration
import com.selbenor.devicemanager.authentication.models.SharedDeviceInfo
import com.selbenor.devicemanager.facts.DeviceFacts
import com.selbenor.devicemanager.utils.getValue
import com.selbenor.devicemanager.utils.removeKey
import com.selbenor.devicemanager.utils.setValue
import com.fennevik.common.log.Log
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class AuthenticationLocalRepository(
    private val context: Context,
    private val gson: Gson,
    private val deviceFacts: DeviceFacts,
    private val storageRepository: StorageRepository
) {

    /**
     * The delegate is a member, so each repository instance gets its own one. DataStore allows one
     * active instance per file name in a process, so this class should be constructed only once.
     */
    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "REALM_PREFERENCES")

    private val store: DataStore<Preferences> = context.dataStore

    private val realmNameKey = stringPreferencesKey("realm_name")
    /**
     * Despite the key name, this holds the JSON of the whole SharedDeviceInfo, not a plain flag.
     */
    private val sharedDeviceInfoKey = stringPreferencesKey("is_shared_device")
    private val captivePortalKey = stringPreferencesKey("captive_portal")
    private val ldapConfigurationKey = stringPreferencesKey("ldap_configuration")
    private val lastSuccessfulLoginKey = stringPreferencesKey("last_successful_login_preferred_username")
    private val isBrowserLoginKey = booleanPreferencesKey("browser_login")

    private val _token: MutableStateFlow<AccessToken?> = MutableStateFlow(null)
    val token: StateFlow<AccessToken?> = _token

    /**
     * Collectors of token see null first and then the stored value once the IO load completes.
     */
    init {
        // Load the persisted token in the background
        GlobalScope.launch(Dispatchers.IO) {
            _token.value = storageRepository.loadToken()
        }
    }

    /**
     * The flow is updated before the storage write, so collectors see the new token even if
     * saveToken on storage then throws.
     */
    suspend fun saveToken(token: AccessToken) {

        withContext(Dispatchers.IO) {
            _token.value = token
            storageRepository.saveToken(token)
        }

    }

    /**
     * As in saveToken, the in-memory value is cleared before the stored token is deleted.
     */
    suspend fun clearToken() {
        withContext(Dispatchers.IO) {
            _token.value = null
            storageRepository.deleteToken()
        }
    }

    /**
     * All four keys change in one edit. A null section removes its key instead of storing "null",
     * so later reads return null for it.
     */
    suspend fun saveAuthentSetting(settings: AuthenticationOptions) {
        store.edit {
            it[realmNameKey] = settings.realmName
            it.updateJson(sharedDeviceInfoKey, settings.sharedDeviceInfo)
            it.updateJson(captivePortalKey, settings.captivePortal)
            it.updateJson(ldapConfigurationKey, settings.ldapConfiguration)
        }
    }

    /**
     * A missing realm makes !! throw, and runCatching turns that into a null result, so an
     * unconfigured store returns null. A bad JSON section does not fail the call: getJsonKey logs
     * it and leaves that field null.
     */
    suspend fun getAuthentSetting(): AuthenticationOptions? {
        return withContext(Dispatchers.IO) {
            val pref = store.data.firstOrNull() ?: return@withContext null
            kotlin.runCatching {
                AuthenticationOptions(
                    realmName = pref[realmNameKey]!!, // hack
                    sharedDeviceInfo = pref.getJsonKey(sharedDeviceInfoKey),
                    captivePortal = pref.getJsonKey(captivePortalKey),
                    ldapConfiguration = pref.getJsonKey(ldapConfigurationKey)
                )
            }.getOrNull()
        }
    }

    suspend fun getRealm(): String? {
        return store.getValue(realmNameKey)
    }

    /**
     * Re-emits on every store change. Unreadable JSON emits null instead of ending the flow.
     */
    fun sharedDeviceInfo(): Flow<SharedDeviceInfo?> {
        return store.data.map {
            val v = it[sharedDeviceInfoKey] ?: return@map null
            runCatching {
                gson.fromJson<SharedDeviceInfo>(v, object : TypeToken<SharedDeviceInfo>() {}.type)
            }.getOrNull()
        }
    }

    suspend fun getSharedDeviceInfo(): SharedDeviceInfo? {
        return sharedDeviceInfo().firstOrNull()
    }

    /**
     * Reads one snapshot. A parse failure yields null without the logging that getJsonKey does.
     */
    suspend fun getCaptivePortal(): CaptivePortal? {
        return store.data.map {
            val v = it[captivePortalKey] ?: return@map null
            runCatching {
                gson.fromJson<CaptivePortal>(v, object : TypeToken<CaptivePortal>() {}.type)
            }.getOrNull()
        }.firstOrNull()
    }

    suspend fun getLDAPConfiguration(): LDAPConfiguration? {
        return store.data.map {
            val v = it[ldapConfigurationKey] ?: return@map null
            runCatching {
                gson.fromJson<LDAPConfiguration>(v, object : TypeToken<LDAPConfiguration>() {}.type)
            }.getOrNull()
        }.firstOrNull()
    }

    /**
     * A blank realm counts as unconfigured: "  " gives false, as does a missing key.
     */
    fun isAuthenticationConfiguredFlow(): Flow<Boolean> {
        return store.data.map { preferences ->
            val realmName = preferences[realmNameKey]
            return@map !realmName.isNullOrBlank()
        }
    }

    /**
     * Uses the same blank-means-unconfigured rule as the flow, for a single read.
     */
    suspend fun isAuthenticationConfigured(): Boolean {
        val realmName = getRealm()
        return !realmName.isNullOrBlank()
    }


    /**
     * A missing or unparsable SharedDeviceInfo counts as not shared.
     */
    suspend fun isSharedDevice(): Boolean {
        val sharedDeviceInfo = getSharedDeviceInfo()
        return sharedDeviceInfo?.isShared == true
    }

    suspend fun setLastSuccessfulLogin(username: String) {
        store.setValue(lastSuccessfulLoginKey, username)
    }

    /**
     * Migrates the name on demand. For example, an empty store plus "alice" in the device facts
     * writes "alice" into the store and returns it. If both are blank, the stored value is
     * returned unchanged, so the result may be "" or null.
     */
    suspend fun getLastSuccessfulLogin(): String? {
        var storedUsername = store.getValue(lastSuccessfulLoginKey)
        if (storedUsername.isNullOrBlank()) {
            // Fall back to the value kept in the device facts and migrate it
            val lastUserName =
                deviceFacts.getString("KEY_LAST_SUCCESSFUL_LOGIN").takeIf { !it.isNullOrBlank() }
            if (lastUserName != null) {
                setLastSuccessfulLogin(lastUserName)
                storedUsername = lastUserName
            }
        }

        return storedUsername
    }


    suspend fun setBrowserLogin(loggedIn: Boolean) {
        store.setValue(isBrowserLoginKey, loggedIn)
    }

    suspend fun clearBrowserLogin() {
        store.removeKey(isBrowserLoginKey)
    }

    /**
     * An absent key reads as false, so clearBrowserLogin and setBrowserLogin(false) look the same
     * to callers.
     */
    suspend fun isBrowserLogin(): Boolean {
        return store.getValue(isBrowserLoginKey) ?: false
    }

    /**
     * Keeps the rule that a key exists only when its section is non-null.
     */
    private fun MutablePreferences.updateJson(key: Preferences.Key<String>, value: Any?) {
        if (value != null) {
            val json = gson.toJson(value)
            this[key] = json
        } else {
            remove(key)
        }
    }

    /**
     * reified lets the TypeToken capture the concrete T at each inline call site. Any parse
     * exception is logged at SEVERE with caller data from Log.getLogData and turned into null.
     */
    private inline fun <reified T> Preferences.getJsonKey(key: Preferences.Key<String>): T? {
        val json = this[key] ?: return null

        return try {
            gson.fromJson(json, object : TypeToken<T>() {}.type)
        } catch (e: Exception) {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(
                    Level.SEVERE,
                    logData.className,
                    logData.toString(),
                    "can't parse ${key.name} error: ${e.message}",
                    null as Throwable?
                )
            }
            null
        }
    }

    companion object {
        private val LOG = Logger.getLogger(AuthenticationLocalRepository::class.java.name)
    }
}
