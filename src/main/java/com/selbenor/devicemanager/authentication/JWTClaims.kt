/*
 * Gson-mapped holder for the three x-hasura claim strings nested inside a decoded token payload.
 */
package com.selbenor.devicemanager.authentication

import com.google.gson.annotations.SerializedName

data class JWTClaims (
    @SerializedName("x-hasura-uai") val uai: String,
    @SerializedName("x-hasura-user-id") val userId: String,
    @SerializedName("x-hasura-organization-id") val organizationId: String,
)
