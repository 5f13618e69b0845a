package com.selbenor.devicemanager.authentication

/**
 * Declares password login, token refresh and logout for a given realm, each reporting its outcome
 * as a Result rather than throwing.
 */
interface AuthenticationRepository {
    suspend fun loginWithPasswordGrant(
        realm: String,
        username: String,
        password: String,
    ): Result<AccessToken>

    suspend fun getRefreshToken(
        realm: String,
        refreshToken: String,
    ): Result<AccessToken>

    suspend fun logout(
        realm: String,
        refreshToken: String,
    ): Result<Unit>
}
