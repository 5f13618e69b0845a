/*
 * Switches the device to a named configuration environment and wipes data tied to the previous
 * one. Both public methods return a Completable whose work runs on subscription. One takes a
 * built-in environment from the assets or a file URI and writes it into the config directory
 * through FileSystemHelper. The other writes user-supplied content into a private payload folder.
 * Both delete the merged configuration file and the payload, group and results directories, then
 * record the environment name through ContextUtils.
 */
package com.selbenor.devicemanager.configuration

import android.content.Context
import android.net.Uri
import com.fennevik.common.android.ContextUtils
import com.fennevik.common.android.utils.FileUtils
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.utils.md5
import com.fennevik.common.utils.text
import com.fennevik.scriptrunner.libraries.FileSystemHelper
import io.reactivex.Completable
import java.io.File
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

@Suppress("DEPRECATION")
class EnvironmentSwitcherManager(
    private val fileSystemHelper: FileSystemHelper,
    executionContext: ExecutionContext
) {
    private val mergedConfigurationFile: String =
        "/data/data/com.selbenor.devicemanager/app_files/configuration_merged_file.json"
    private val configDir: String = "/data/data/com.selbenor.devicemanager/files/config"
    /**
     * Resolved from the execution context's files directory rather than hard-coded; it holds the
     * config written by switchToEnvironmentFromUserInput.
     */
    private val configurationPayloadFolder: File = executionContext.filesDirectory.resolve("config_payload")
    private val payloadsDir: String = "/data/data/com.selbenor.devicemanager/app_files/payloads"
    private val groupsDir: String = "/data/data/com.selbenor.devicemanager/files/selbenor"
    private val resultsDir: String = "/data/data/com.selbenor.devicemanager/files/results"
    /**
     * Holds the name "UTF-8", which is passed to FileSystemHelper and upper-cased for
     * Charset.forName.
     */
    private val encoding: String = StandardCharsets.UTF_8.name()

    /**
     * Old files are cleared before the new config is read. Example: "STAGING" loads
     * config_staging.json from the assets, writes it to config/config_staging.json and records the
     * name "staging".
     */
    fun switchToEnvironmentFromFile(context: Context, newConfig: String): Completable {
        return Completable.create { emitter ->
            clearCurrentConfigFiles()

            val configName: String
            val configFilePath: String
            val configContent: String

            // Built-in environments are loaded from the assets; anything else is treated as a file URI.
            if (EnvironmentEnum.values().any { it.name == newConfig }) {
                configName = newConfig.lowercase()
                configFilePath = "$configDir/config_${newConfig.lowercase()}.json"
                configContent = ContextUtils.loadAssetsFile(context, "config_${newConfig.lowercase()}.json")
            } else {
                // For a URI, the stored file keeps its full name after the config_ prefix, while
                // the environment name drops the extension.
                val file = FileUtils.getFile(context, Uri.parse(newConfig))
                configName = file.nameWithoutExtension
                configFilePath = "$configDir/config_${file.name}"
                configContent = file.text
            }

            writeFile(
                context
                , configFilePath
                , configContent
                , configName
                , { emitter.onComplete() }
                , { emitter.onError(Throwable("Error while changing Environment")) }
            )
        }
    }

    fun switchToEnvironmentFromUserInput(context: Context, configContent: String, configName: String): Completable {
        return Completable.create { emitter ->
            val file = File(configurationPayloadFolder, "/config_$configName.json")
            // Canonical paths reject a name that resolves outside the payload folder or to the
            // folder itself, before anything is cleared.
            if (!isInsideFolder(file, configurationPayloadFolder)) {
                emitter.onError(Throwable("Invalid configuration name"))
                return@create
            }
            clearCurrentConfigFiles()
            // Recreating the folder leaves only the new file, which switchToEnvironmentSignature
            // reads as the first entry.
            configurationPayloadFolder.deleteRecursively()
            configurationPayloadFolder.mkdirs()
            file.writeText(configContent, Charset.forName(encoding.uppercase()))
            ContextUtils.changeEnvironment(context, configName)
            emitter.onComplete()
        }
    }

    /**
     * Returns an empty string when the folder is missing, empty, or cannot be listed.
     */
    fun switchToEnvironmentSignature(): String {
        if (!configurationPayloadFolder.exists()) {
            return ""
        }
        return configurationPayloadFolder.listFiles()
            ?.takeIf { it.isNotEmpty() }
            ?.get(0)
            ?.md5?.toString() ?: ""
    }

    private fun writeFile(
        context: Context
        , configFilePath: String
        , configContent: String
        , configName: String
        , onComplete: () -> Unit
        , onError: () -> Unit
    ) {
        // The environment name is updated only after a successful write; the Boolean from
        // updateCurrentEnvironment is discarded.
        if (fileSystemHelper.writeFileSync(configFilePath, configContent, encoding)) {
            updateCurrentEnvironment(context, configName)
            onComplete()
        } else {
            onError()
        }
    }

    private fun isInsideFolder(file: File, folder: File): Boolean {
        val folderPath = folder.canonicalFile.toPath()
        val filePath = file.canonicalFile.toPath()
        // Path.startsWith compares whole name elements, so a sibling folder such as
        // config_payload2 does not count as inside.
        return filePath != folderPath && filePath.startsWith(folderPath)
    }

    private fun clearCurrentConfigFiles() {
        fileSystemHelper.unlinkSync(mergedConfigurationFile)
        fileSystemHelper.unlinkRecursivelySync(payloadsDir)
        fileSystemHelper.unlinkRecursivelySync(groupsDir)
        fileSystemHelper.unlinkRecursivelySync(resultsDir)
    }

    private fun updateCurrentEnvironment(context: Context, environmentName: String): Boolean {
        return ContextUtils.changeEnvironment(context, environmentName)
    }

    enum class EnvironmentEnum {
        ALLSQOOL_PREPROD,
        ALLSQOOL_PROD,
        ALLSQOOL_STAGING,
        SQOOL_DEMO,
        IDF,
        PREPROD,
        STAGING,
        CUSTOM_CONFIG
    }
}
