/*
 * Signs the current user out of this device and clears the local session. logout() reads the
 * stored token and realm, decodes the id token, and passes them to doLogout, which does the remote
 * and local cleanup in a fixed order on the IO dispatcher. Creating an instance also subscribes to
 * platform events, so each BOOT event logs out a device marked as shared, running in
 * backgroundScope.
 */
package com.selbenor.devicemanager.domain

import android.content.Context
import android.util.Log
import com.selbenor.devicemanager.authentication.AccessToken
import com.selbenor.devicemanager.authentication.AuthenticationRepository
import com.selbenor.devicemanager.authentication.AuthenticationTokenParser
import com.selbenor.devicemanager.authentication.JWTContent
import com.selbenor.devicemanager.authentication.SharedDevicesRepository
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.facts.DeviceFacts
import com.selbenor.devicemanager.model.PlatformEvent
import com.fennevik.common.android.ContextUtils
import io.reactivex.Observable
import java.util.concurrent.CancellationException
import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LogoutUseCase(
    private val authenticationRepository: AuthenticationRepository,
    internal val authenticationLocalRepository: AuthenticationLocalRepository,
    private val sharedDevicesRepository: SharedDevicesRepository,
    private val authenticationTokenParser: AuthenticationTokenParser,
    private val appContext: Context,
    private val deviceFacts: DeviceFacts,
    private val logoutCaptivePortalUseCase: LogoutCaptivePortalUseCase,
    private val platformEventsObservable: Observable<PlatformEvent>,
    private val backgroundScope: CoroutineScope = GlobalScope
) {

    init {
        // Runs during construction, so the BOOT listener is active as soon as an instance exists.
        logoutSharedDeviceOnBoot()
    }

    private fun logoutSharedDeviceOnBoot() {
        platformEventsObservable
            .filter { it.type == PlatformEvent.Type.BOOT }
            .subscribe {
                backgroundScope.launch(Dispatchers.IO) {
                    val isShared = authenticationLocalRepository.isSharedDevice()
                    // isSharedDevice may yield null, and comparing with true treats null the same
                    // as false.
                    if (isShared == true) {
                        logout()
                    }
                }
            }
    }

    suspend fun wasBrowserLogin(): Boolean =
        authenticationLocalRepository.isBrowserLogin()

    suspend fun doLogout(
        idToken: JWTContent?,
        realm: String?,
        tokenBundle: AccessToken?
    ): Result<Unit> {
        // Any failure inside the block ends up in the returned Result instead of being thrown,
        // except cancellation.
        return withContext(Dispatchers.IO) {
            runCatching<Unit> {
                authenticationLocalRepository.clearBrowserLogin()
                // Dissociation needs the id token claims, the realm and the access token; if any
                // is missing, this step is skipped and logout continues.
                if (idToken != null && tokenBundle?.accessToken != null && realm != null) {
                    sharedDevicesRepository.dissociateDeviceFromUser(
                        idToken.claims.uai,
                        idToken.preferredUsername,
                        realm,
                        ContextUtils.deviceId(appContext),
                        tokenBundle.accessToken
                    )
                }
                if (realm != null && tokenBundle?.refreshToken != null) {
                    // A failed server logout is only logged, so the local token is still cleared
                    // below.
                    authenticationRepository.logout(realm, tokenBundle.refreshToken)
                        .onFailure { Log.e("LogoutUseCase", "Error while logging out", it) }
                }

                authenticationLocalRepository.clearToken()
                // commit writes synchronously, which is acceptable because this block runs on the
                // IO dispatcher.
                deviceFacts.edit().putString("CURRENT_USER", "No connected user").commit()

                logoutCaptivePortalUseCase()
            }.onFailure {
                // Cancellation must propagate instead of being reported as a failed logout
                if (it is CancellationException) throw it
            }
        }
    }

    suspend fun logout() {
        val tokenBundle = authenticationLocalRepository.token.value
        val parts = tokenBundle?.let {
            try {
                authenticationTokenParser.getDecodedJwtTokenParts(it.idToken)
            } catch (e: Throwable) {
                // Any other decoding error leaves parts null, so doLogout skips dissociation but
                // still clears local state.
                if (e is CancellationException) throw e
                null
            }
        }
        val realm = authenticationLocalRepository.getRealm()
        doLogout(parts, realm, tokenBundle)
    }
}
