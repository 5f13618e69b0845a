/*
 * Contract for a suspending call returning the older access token or null.
 */
package com.selbenor.devicemanager.domain

import com.selbenor.devicemanager.authentication.AccessToken

/**
 * Load old [AccessToken]
 */
interface LoadOldAccessTokenUseCase {
    suspend operator fun invoke(): AccessToken?
}
