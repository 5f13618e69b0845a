/*
 * Holds the current user's sign-in state, permissions, profile details, role and institution,
 * mapped by Gson from snake_case JSON keys through SerializedName.
 */
package com.fennevik.sqoolcommon.business

import com.google.gson.annotations.SerializedName

/**
 * identity, email, photoUrl, role and institution have no SerializedName, so their JSON keys must
 * match the property names exactly.
 */
data class UserContext(
    @SerializedName("is_signed_in") val isSignedIn: Boolean,
    @SerializedName("can_sign_in") val canSignIn: Boolean,
    @SerializedName("can_sign_up") val canSignUp: Boolean,
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("user_name") val userName: String? = null,
    val identity: Identity? = null,
    @SerializedName("display_name") val displayName: String? = null,
    val email: String? = null,
    val photoUrl: String? = null,
    val role: Role,
    val institution: Institution? = null
) {
    data class Institution(val id: String, @SerializedName("short_name") val shortName: String) {
    }

    /**
     * Inside the identity object the "email" key fills primaryEmail, separately from the top-level
     * email.
     */
    data class Identity(
        val civility: String?,
        @SerializedName("first_name") val firstName: String,
        @SerializedName("last_name") val lastName: String,
        @SerializedName("email") val primaryEmail: String
    )

    /**
     * Roles are read from lowercase JSON strings such as "teacher".
     */
    enum class Role {
        @SerializedName("unknown")
        UNKNOWN,

        @SerializedName("teacher")
        TEACHER,

        @SerializedName("student")
        STUDENT,

        @SerializedName("admin")
        ADMIN,

        @SerializedName("staff")
        STAFF
    }

}
