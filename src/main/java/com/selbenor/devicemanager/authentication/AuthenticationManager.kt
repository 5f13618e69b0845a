/*
 * Declares suspending token lookups, plus disposal and an authentication log update.
 */
package com.selbenor.devicemanager.authentication

interface AuthenticationManager {
    /**
     * Get access token.
     */
    suspend fun getAccessToken(): String
    suspend fun getFullAccessToken(): AccessToken?
    fun dispose()
    suspend fun updateAuthLog()
}
