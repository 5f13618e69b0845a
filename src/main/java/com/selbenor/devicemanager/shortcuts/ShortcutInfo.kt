/*
 * Describes a shortcut that Gson reads, mapping its JSON keys onto differently named properties.
 */
package com.selbenor.devicemanager.shortcuts

import com.google.gson.annotations.SerializedName

/**
 * Only title is declared non-null; the other three may be null.
 */
data class ShortcutInfo(
    @SerializedName("applicationLabel")
    val title: String,
    
    @SerializedName("applicationId")
    val packageName: String?,
    
    @SerializedName("webLink")
    val webLink: String?,
    
    @SerializedName("iconURL")
    val iconURL: String?
)
