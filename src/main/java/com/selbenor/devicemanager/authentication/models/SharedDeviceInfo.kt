/*
 * Holds the shared-device settings that Gson reads from the is_shared_device key of the
 * authentication options.
 */
package com.selbenor.devicemanager.authentication.models

import com.google.gson.annotations.SerializedName

/**
 * Only organizationName and excludedSuspendPackages are declared nullable, so callers must handle
 * a missing package list as null.
 */
data class SharedDeviceInfo(
    @SerializedName("isShared")
    val isShared: Boolean,
    @SerializedName("isWhiteList")
    val isWhiteList: Boolean,
    @SerializedName("isAutoCleanTab")
    val isAutoCleanTab: Boolean,
    @SerializedName("organizationName")
    val organizationName: String?,
    @SerializedName("excludedSuspendPackages")
    val excludedSuspendPackages: List<String>?,
)
