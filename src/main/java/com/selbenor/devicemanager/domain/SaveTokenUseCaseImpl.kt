package com.selbenor.devicemanager.domain

import com.selbenor.devicemanager.authentication.AccessToken
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository

internal class SaveTokenUseCaseImpl(
    private val authenticationLocalRepository: AuthenticationLocalRepository
): SaveTokenUseCase {
    /**
     * Forwards the token to the local repository's saveToken; a null token clears the saved one.
     */
    override suspend operator fun invoke(token: AccessToken?) {
        token?.let { authenticationLocalRepository.saveToken(it) } ?: authenticationLocalRepository.clearToken()
    }
}
