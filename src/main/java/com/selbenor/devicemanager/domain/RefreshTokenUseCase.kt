/*
 * Contract for exchanging a refresh token for a new access token.
 */
package com.selbenor.devicemanager.domain

import com.selbenor.devicemanager.authentication.AccessToken
import kotlin.Result

interface RefreshTokenUseCase {
    suspend operator fun invoke(refreshToken: String): Result<AccessToken>
}
