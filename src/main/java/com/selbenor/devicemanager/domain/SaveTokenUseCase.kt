/*
 * Contract for storing an access token, where null is accepted.
 */
package com.selbenor.devicemanager.domain

import com.selbenor.devicemanager.authentication.AccessToken

public interface SaveTokenUseCase {
    public suspend operator fun invoke(token: AccessToken?)
}
