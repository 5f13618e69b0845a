/*
 * Holds the LDAP connection and search settings that Gson reads from the ldap_configuration key of
 * the authentication options. Several JSON keys, such as timeoutcheck and ldaphost, differ in case
 * from their property names.
 */
package com.selbenor.devicemanager.authentication.models

import com.google.gson.annotations.SerializedName

/**
 * Host, port and both timeouts are stored exactly as parsed, and nothing in this class checks
 * their ranges.
 */
data class LDAPConfiguration (
    @SerializedName("useSSL")
    val useSSL: Boolean,
    @SerializedName("useStartTLS")
    val useStartTLS: Boolean,
    @SerializedName("searchDNUser")
    val searchDNUser: String,
    @SerializedName("searchPass")
    val searchPass: String,
    @SerializedName("searchBaseDN")
    val searchBaseDN: String,
    @SerializedName("searchQuery")
    val searchQuery: String,
    @SerializedName("searchBeforeLogin")
    val searchBeforeLogin: Boolean,
    @SerializedName("bindDN")
    val bindDN: String,
    @SerializedName("timeoutcheck")
    val timeoutCheck: Int,
    @SerializedName("timeoutconnect")
    val timeoutConnect: Int,
    @SerializedName("ldaphost")
    val ldapHost: String,
    @SerializedName("ldapport")
    val ldapPort: Int,
)
