/*
 * Gson fills these fields from JSON using the SerializedName keys, so renaming a Kotlin property
 * does not change which key is read.
 */
package com.selbenor.devicemanager.authentication.models

import com.google.gson.annotations.SerializedName

/**
 * Only realmName is declared non-null; the shared-device, captive-portal and LDAP sections may
 * each be null.
 */
data class AuthenticationOptions(
    @SerializedName("realm_name")
    val realmName: String,
    @SerializedName("is_shared_device")
    val sharedDeviceInfo: SharedDeviceInfo?,
    @SerializedName("captive_portal")
    val captivePortal : CaptivePortal?,
    @SerializedName("ldap_configuration")
    val ldapConfiguration: LDAPConfiguration?
)
