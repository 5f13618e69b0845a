/*
 * Reads the older access token by delegating to the storage repository.
 */
package com.selbenor.devicemanager.domain

import com.selbenor.devicemanager.authentication.AccessToken
import com.selbenor.devicemanager.authentication.StorageRepository

/**
 * Load old [AccessToken]
 */
class LoadOldAccessTokenUseCaseImpl(
    private val storageRepository: StorageRepository,
) : LoadOldAccessTokenUseCase {
    /**
     * Returns loadOldToken's result as is, with no fallback to the current token.
     */
    override suspend operator fun invoke() = storageRepository.loadOldToken()
}
