/*
 * Groups the directories and the single file the device manager keeps on disk, and can delete
 * them.
 */
package com.selbenor.devicemanager.utils

import java.io.File

data class DeviceManagerConfigurationFiles (
    val configurationsDirectory: File,
    val payloadsDirectory: File,
    val executionResultsDirectory: File,
    val deviceConfigurationFile: File,
) {
    /**
     * Each entry is deleted only if it exists and has the expected kind, so a directory path that
     * holds a plain file is left alone. Deletion results are ignored.
     */
    fun clean() {
        if (configurationsDirectory.exists() && configurationsDirectory.isDirectory) {
            configurationsDirectory.deleteRecursively()
        }
        if (payloadsDirectory.exists() && payloadsDirectory.isDirectory) {
            payloadsDirectory.deleteRecursively()
        }
        if (executionResultsDirectory.exists() && executionResultsDirectory.isDirectory) {
            executionResultsDirectory.deleteRecursively()
        }
        if (deviceConfigurationFile.exists() && deviceConfigurationFile.isFile) {
            deviceConfigurationFile.delete()
        }
    }
}
