/*
 * Exchanges a refresh token for a new access token against the locally stored realm, so the remote
 * call is made only once a realm is known.
 */
package com.selbenor.devicemanager.domain

import com.selbenor.devicemanager.authentication.AccessToken
import com.selbenor.devicemanager.authentication.AuthenticationRepository
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.authentication.models.MissingRealmException

internal class RefreshTokenUseCaseImpl(
    private val authenticationRepository: AuthenticationRepository,
    private val authenticationLocalRepository: AuthenticationLocalRepository
) : RefreshTokenUseCase {
    override suspend operator fun invoke(refreshToken: String): Result<AccessToken> {
        // Without a stored realm the repository is never called, and the caller gets a failed
        // Result carrying MissingRealmException.
        val realm = authenticationLocalRepository.getRealm() ?: return Result.failure(MissingRealmException())
        return authenticationRepository.getRefreshToken(realm, refreshToken)
    }
}
