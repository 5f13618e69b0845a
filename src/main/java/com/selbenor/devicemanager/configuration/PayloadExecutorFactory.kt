/*
 * Chooses which ScriptExecutor runs a payload: six recognised payloads go to dedicated in-app
 * executors, and all others go to the wrapped scriptExecutorFactory. The companion's extension
 * function maps a JarPayloadItem's payload name to one of six flag strings. create then matches
 * the ScriptContext description against those same strings. A custom executor is picked only when
 * the description equals one of the flags. Each custom executor receives just the constructor
 * collaborators it needs.
 */
package com.selbenor.devicemanager.configuration

import android.content.Context
import com.google.gson.Gson
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.annoy.ClearStorageExecutor
import com.selbenor.devicemanager.annoy.ShutdownExecutor
import com.selbenor.devicemanager.annoy.SmbConnectionConfigurationExecutor
import com.selbenor.devicemanager.authentication.AuthentSettingExecutor
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.data.PreferencesRepository
import com.selbenor.devicemanager.domain.ShutdownUseCase
import com.selbenor.devicemanager.facts.DeviceFacts
import com.selbenor.devicemanager.model.JarPayloadItem
import com.selbenor.devicemanager.network.WifiExecutor
import com.selbenor.devicemanager.utils.LauncherUtils
import com.selbenor.devicemanager.utils.WifiListenerLock
import com.fennevik.common.context.RuntimeContext
import com.fennevik.scriptrunner.ScriptContext
import com.fennevik.scriptrunner.ScriptExecutor
import com.fennevik.scriptrunner.ScriptExecutorFactory

/**
 * This classes defines flag policy for payload execution.
 */
class PayloadExecutorFactory(
        private val scriptExecutorFactory: ScriptExecutorFactory,
        private val context: Context,
        private val wifiListenerLock: WifiListenerLock,
        private val preferencesRepository: PreferencesRepository,
        private val annoyUserManager: AnnoyUserManager,
        private val runtimeContext: RuntimeContext,
        private val gson: Gson,
        private val authenticationLocalRepository: AuthenticationLocalRepository,
        private val shutdownUseCase: ShutdownUseCase,
        private val facts: DeviceFacts,
        private val launcherUtils: LauncherUtils
) : ScriptExecutorFactory {

    companion object {
        /**
         * These values act only as keys that create compares exactly with the context description,
         * so they must stay distinct from one another and from any ordinary description.
         */
        const val FLAG_SHUTDOWN_EXECUTOR = "Use_customShutdownExecutor_for_Shutdown-confpack"
        const val FLAG_WIFI_EXECUTOR = "Use_customWifiExecutor_for_Wifi_confpack"
        const val FLAG_AUTHENT_SETTING_EXECUTOR = "Use_customAuthentSettingExecutor_for_AuthentSetting_confpack"
        const val FLAG_SMB_CONFIGURATION_EXECUTOR = "Use_customSmbConnectionConfiguration_for_SmbConnectionConfiguration_confpack"
        const val FLAG_CLEAR_STORAGE_EXECUTOR = "Use_customClearStorageExecutor_for_ClearStorage_confpack"
        const val FLAG_LAUNCHER_SHORTCUTS_EXECUTOR = "Use_customLauncherShortcutsExecutor_for_LauncherShortcuts_confpack"

        /**
         * Lower-cases the payload name before matching, so "WiFi" and "WIFI" both yield
         * FLAG_WIFI_EXECUTOR. A null name or an unlisted name gives null, meaning no custom
         * executor. The names listed here must stay lower case, or they can never match.
         */
        fun JarPayloadItem.flagNativeExecutorsPayload(): String? = when (payload.name?.toLowerCase()) {
            "smbconfiguration" -> FLAG_SMB_CONFIGURATION_EXECUTOR
            "personnalisation page d'accueil" -> FLAG_LAUNCHER_SHORTCUTS_EXECUTOR
            "android authentication setting package" -> FLAG_AUTHENT_SETTING_EXECUTOR
            "wifi" -> FLAG_WIFI_EXECUTOR
            "shutdown paq" -> FLAG_SHUTDOWN_EXECUTOR
            "clearstorage" -> FLAG_CLEAR_STORAGE_EXECUTOR
            else -> null
        }
    }

    /**
     * Dispatches on exact string equality. For example, a context whose description is
     * FLAG_WIFI_EXECUTOR gets a WifiExecutor built with the Android context and wifiListenerLock.
     * Any description outside the six flags is delegated unchanged to scriptExecutorFactory.
     */
    override fun create(payloadExecutionContext: ScriptContext): ScriptExecutor = when (payloadExecutionContext.description) {
        FLAG_SHUTDOWN_EXECUTOR -> ShutdownExecutor(payloadExecutionContext, gson, shutdownUseCase)
        FLAG_WIFI_EXECUTOR -> WifiExecutor(context, wifiListenerLock, payloadExecutionContext)
        FLAG_AUTHENT_SETTING_EXECUTOR -> AuthentSettingExecutor(payloadExecutionContext, gson, authenticationLocalRepository, facts)
        FLAG_SMB_CONFIGURATION_EXECUTOR -> SmbConnectionConfigurationExecutor(payloadExecutionContext, context, gson)
        FLAG_CLEAR_STORAGE_EXECUTOR -> ClearStorageExecutor(payloadExecutionContext, preferencesRepository, annoyUserManager)
        FLAG_LAUNCHER_SHORTCUTS_EXECUTOR -> LauncherShortcutsExecutor(payloadExecutionContext, gson, launcherUtils)
        else -> scriptExecutorFactory.create(payloadExecutionContext)
    }

}
