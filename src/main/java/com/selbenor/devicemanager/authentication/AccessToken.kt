/*
 * Holds a token response read by Gson, mapping snake_case JSON keys such as access_token and
 * expires_in onto Kotlin properties.
 */
package com.selbenor.devicemanager.authentication

import com.google.gson.annotations.SerializedName

data class AccessToken(
    @SerializedName("access_token")
    val accessToken: String,

    @SerializedName("token_type")
    val tokenType: String,

    @SerializedName("refresh_token")
    val refreshToken: String,

    @SerializedName("expires_in")
    val expiresIn: Int,

    @SerializedName("id_token")
    val idToken: String
)
