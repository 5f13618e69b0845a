package com.selbenor.devicemanager.domain

import com.selbenor.devicemanager.authentication.AccessToken
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository

internal class SaveTokenUseCaseImpl(
    private val authenticationLocalRepository: AuthenticationLocalRepository
): SaveTokenUseCase {
    /**
     * Forwards the token unchanged, null included, to the local repository's saveToken.
     */
    override suspend operator fun invoke(token: AccessToken?) {
        authenticationLocalRepository.saveToken(token)
    }
}
