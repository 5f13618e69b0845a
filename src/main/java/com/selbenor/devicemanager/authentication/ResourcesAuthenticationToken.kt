package com.selbenor.devicemanager.authentication

import java.util.Date

/**
 * A token as the older resources kept it: the whole token text, its parts, and when it expires.
 */
data class ResourcesAuthenticationToken(
    val fullToken: String,
    val accessToken: String,
    val idToken: String,
    val refreshToken: String,
    val expirationDate: Date,
)
