/*
 * Gson target for a decoded token payload, pairing the nested JWTClaims object under its claims
 * URL key with username and name fields.
 */
package com.selbenor.devicemanager.authentication

import com.google.gson.annotations.SerializedName

data class JWTContent (
    @SerializedName("https://hasura.io/jwt/claims") val claims: JWTClaims,
    @SerializedName("preferred_username") val preferredUsername: String,
    @SerializedName("name") val userName: String,
    @SerializedName("given_name") val firstName: String,
    @SerializedName("family_name") val lastName: String,
)
