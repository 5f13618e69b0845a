/*
 * Immutable record describing one application: its name, id, version, installer, category, and
 * first-install and last-update times.
 */
package com.selbenor.devicemanager.utils

data class ApplicationInformation(
        val name: String,
        val applicationId: String,
        val versionName: String,
        val versionCode: Long,
        val installerPackageName: String?,
        val category: Int,
        val firstInstallTime: Long,
        val lastUpdateTime: Long
){
}
