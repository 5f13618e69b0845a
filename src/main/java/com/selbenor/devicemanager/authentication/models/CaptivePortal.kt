/*
 * Holds the captive portal settings that Gson reads from the captive_portal key of the
 * authentication options.
 */
package com.selbenor.devicemanager.authentication.models

import com.google.gson.annotations.SerializedName

/**
 * All four fields are declared non-null, including the logout URL.
 */
data class CaptivePortal(
    @SerializedName("portal_url")
    val portalUrl: String,
    @SerializedName("portal_type")
    val portalType: String,
    @SerializedName("is_available")
    val isAvailable: Boolean,
    @SerializedName("portal_logout_url")
    val portalLogoutURL: String
)
