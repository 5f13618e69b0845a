/*
 * Exposes the signed-in user's details and the authentication setting to callers as state flows.
 * Both flows start eagerly in the given scope, so they collect from the repository from
 * construction and hold false or null until it emits. Each token emission is decoded through the
 * parser into a UserInfo, and a null or unparsable token yields a null user.
 */
package com.selbenor.devicemanager.domain

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selbenor.devicemanager.authentication.AccessToken
import com.selbenor.devicemanager.authentication.AuthenticationTokenParser
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.authentication.models.UserInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Get infos about connected user after authentication
 */
class GetConnectedUserUseCase
/**
 * backgroundScope defaults to GlobalScope, so unless a scope is passed, the eager flows keep
 * collecting for the life of the process.
 */
constructor(
    private val authenticationLocalRepository: AuthenticationLocalRepository,
    private val authenticationTokenParser: AuthenticationTokenParser,
    private val backgroundScope: CoroutineScope = GlobalScope,
) {
    /**
     * Read a setting to know if authentication is configured
     * Defaults to "false" while the setting value is being obtained
     */
    val isAuthenticationConfigured = authenticationLocalRepository.isAuthenticationConfiguredFlow().stateIn(
        scope = backgroundScope,
        started = SharingStarted.Eagerly,
        initialValue = false,
    )

    /**
     * Return token as [StateFlow]
     */
    val token = authenticationLocalRepository.token

    /**
     * Return connected user as [StateFlow]
     */
    val connectedUser: StateFlow<UserInfo?> =
        authenticationLocalRepository.token
            .map { token -> token?.let { buildUserInfo(it) } }
            .stateIn(
                scope = backgroundScope,
                started = SharingStarted.Eagerly,
                initialValue = null,
            )

    // Takes the user id and organization id from the decoded claims and the name fields from the
    // parsed token itself. Returns null instead of throwing when decoding or any field access
    // fails.
    fun buildUserInfo(token: AccessToken): UserInfo? {
        return try {
            val jwtToken = authenticationTokenParser.getDecodedJwtTokenParts(token.idToken)
            UserInfo(
                userId = jwtToken.claims.userId,
                preferredUsername = jwtToken.preferredUsername,
                username = jwtToken.userName,
                organizationId = jwtToken.claims.organizationId,
                firstName = jwtToken.firstName,
                lastName = jwtToken.lastName,
            )
        } catch (e: Exception) {
            Log.e("GetConnectedUserUseCase", "Error while parsing token", e)
            // The failure is logged and reported to Crashlytics, then swallowed. Because the
            // exception never leaves the map step, connectedUser emits null instead of
            // terminating.
            FirebaseCrashlytics.getInstance().recordException(e)
            null
        }
    }

    /**
     * Get organization name of connected user
     */
    suspend fun getEstablishment() = authenticationLocalRepository.getSharedDeviceInfo()?.organizationName
}
