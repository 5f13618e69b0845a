/*
 * Contract for a suspending call returning the current access token or null.
 */
package com.selbenor.devicemanager.domain

import com.selbenor.devicemanager.authentication.AccessToken

/**
 * Load [AccessToken]
 */
interface LoadAccessTokenUseCase {
    suspend operator fun invoke(): AccessToken?
}
