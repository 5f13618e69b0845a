package com.selbenor.devicemanager.domain

/**
 * Logout captive portal
 */
interface LogoutCaptivePortalUseCase {
    /**
     * Suspends and returns Unit, so callers get no result to check.
     */
    suspend operator fun invoke()
}
