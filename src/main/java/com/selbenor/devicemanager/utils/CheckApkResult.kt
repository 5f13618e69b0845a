/*
 * Carries the result of checking one package's installation, with an optional error message.
 */
package com.selbenor.devicemanager.utils

data class CheckApkResult(
    val packageName: String,
    val validInstallation: Boolean,
    val errorMessage: String?,
)
