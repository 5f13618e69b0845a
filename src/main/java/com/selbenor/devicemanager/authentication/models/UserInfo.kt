/*
 * Holds an authenticated user's id and names; both organization fields default to empty strings.
 */
package com.selbenor.devicemanager.authentication.models

data class UserInfo(
    val userId: String,
    val preferredUsername: String,
    val username: String,
    val firstName: String,
    val lastName: String,
    val organizationId: String = "",
    val organizationName: String = ""
)
