/*
 * Reads the current access token by delegating to the storage repository.
 */
package com.selbenor.devicemanager.domain

import com.selbenor.devicemanager.authentication.AccessToken
import com.selbenor.devicemanager.authentication.StorageRepository

/**
 * Load [AccessToken]
 */
class LoadAccessTokenUseCaseImpl(
    private val storageRepository: StorageRepository,
) : LoadAccessTokenUseCase {
    /**
     * Returns whatever loadToken yields, null included, with no extra handling.
     */
    override suspend operator fun invoke() = storageRepository.loadToken()
}
