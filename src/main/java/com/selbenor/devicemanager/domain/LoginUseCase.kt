/*
 * Signs a user in, either with a password grant or with a token bundle already obtained through a
 * browser sign-in, then records the session on the device. The password path fetches tokens with
 * retries and decodes the ID token. It then runs device association (shared devices only) and LDAP
 * login (when configured) at the same time, and waits for both before onSuccessfulLogin stores the
 * token and schedules token checks. Both entry points need a stored realm and return the captive
 * portal Uri to launch on success. On any failure they log by exception type and call doLogout
 * with whatever tokens were obtained so far.
 */
package com.selbenor.devicemanager.domain

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.authentication.AccessToken
import com.selbenor.devicemanager.authentication.AuthenticationRepository
import com.selbenor.devicemanager.authentication.AuthenticationTokenParser
import com.selbenor.devicemanager.authentication.JWTContent
import com.selbenor.devicemanager.authentication.LDAPAuthenticationUseCase
import com.selbenor.devicemanager.authentication.SharedDevicesRepository
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.authentication.models.AccountNotFullySetupException
import com.selbenor.devicemanager.authentication.models.AssociationExceptionError
import com.selbenor.devicemanager.authentication.models.ConnectivityException
import com.selbenor.devicemanager.authentication.models.InvalidCredentialsException
import com.selbenor.devicemanager.authentication.models.LDAPConfiguration
import com.selbenor.devicemanager.authentication.models.MissingRealmException
import com.selbenor.devicemanager.authentication.models.UserNotFoundInLDAPException
import com.selbenor.devicemanager.authentication.utils.CheckTokenWorker
import com.selbenor.devicemanager.facts.DeviceFacts
import com.selbenor.devicemanager.utils.runRetry
import com.fennevik.common.android.ContextUtils
import com.fennevik.common.context.RuntimeContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay

/**
 * backgroundScope defaults to GlobalScope, so the async jobs started in login are not children of
 * the caller's coroutine and are not cancelled with it.
 */
class LoginUseCase(
    private val authenticationRepository: AuthenticationRepository,
    private val authenticationLocalRepository: AuthenticationLocalRepository,
    private val sharedDevicesRepository: SharedDevicesRepository,
    private val authenticationTokenParser: AuthenticationTokenParser,
    internal val ldapAuthenticationUseCase: LDAPAuthenticationUseCase,
    private val detectCaptivePortalUseCase: DetectCaptivePortalUseCase,
    private val appContext: Context,
    private val annoyUserManager: AnnoyUserManager,
    private val deviceFacts: DeviceFacts,
    private val runtimeContext: RuntimeContext,
    private val logoutUseCase: LogoutUseCase,
    private val backgroundScope: CoroutineScope = GlobalScope
) {

    /**
     * Tries the password grant up to 3 times; the lambda returns runRetry's retry decision for
     * each error.
     */
    private suspend fun getTokenBundle(
        realm: String,
        login: String,
        password: String
    ): Result<AccessToken> {
        return runRetry(3, {
            authenticationRepository.loginWithPasswordGrant(realm, login, password)
        }) { error ->
            if (error is InvalidCredentialsException || error is AccountNotFullySetupException) {
                // Wrong credentials and an account that needs a password reset return false, since
                // repeating the same request gives the same answer.
                false
            } else if (error is ConnectivityException) {
                delay(1000L)
                true
            } else {
                // Errors other than connectivity are also sent to the Crashlytics log before the
                // one second wait.
                Log.e("LoginError", "Retry loginWithPasswordGrant after ${error.message}", error)
                val firebaseCrashlytics = FirebaseCrashlytics.getInstance()
                firebaseCrashlytics.log(
                    "Retry loginWithPasswordGrant after ${error.message} ${error.stackTraceToString()}"
                )
                delay(1000L)
                true
            }
        }
    }

    /**
     * Links this device to the user through the uai claim, preferred username, realm and device
     * id, authorised by the fresh access token. An AssociationExceptionError returns false;
     * connectivity and other errors return true after a one second wait.
     */
    private suspend fun associateDeviceToUser(
        realm: String,
        tokenBundle: AccessToken,
        idToken: JWTContent
    ): Result<Unit> {
        return runRetry(3, {
            sharedDevicesRepository.associateDeviceToUser(
                idToken.claims.uai,
                idToken.preferredUsername,
                realm,
                ContextUtils.deviceId(appContext),
                tokenBundle.accessToken
            )
        }) { error ->
            if (error is AssociationExceptionError) {
                false
            } else if (error is ConnectivityException) {
                delay(1000L)
                true
            } else {
                Log.e("LoginError", "Retry associateDeviceToUser after ${error.message}", error)
                val firebaseCrashlytics = FirebaseCrashlytics.getInstance()
                firebaseCrashlytics.log(
                    "Retry associateDeviceToUser after ${error.message} ${error.stackTraceToString()}"
                )
                delay(1000L)
                true
            }
        }
    }

    private suspend fun logInLDAP(
        ldapConfiguration: LDAPConfiguration,
        login: String,
        password: String
    ): Result<Unit> {
        val isReachable = runRetry(2, {
            ldapAuthenticationUseCase.isLdapReachable(ldapConfiguration)
        })
        // An unreachable LDAP server does not block the login
        if (isReachable.isFailure) {
            return Result.success(Unit)
        }
        // Unlike the token and association calls, connectivity errors are not treated separately
        // here: everything except UserNotFoundInLDAPException is logged and returns true after one
        // second.
        return runRetry(3, {
            ldapAuthenticationUseCase.login(ldapConfiguration, login, password)
        }) { error ->
            if (error is UserNotFoundInLDAPException) {
                false
            } else {
                Log.e("LoginError", "Retry logInLDAP after ${error.message}", error)
                val firebaseCrashlytics = FirebaseCrashlytics.getInstance()
                firebaseCrashlytics.log(
                    "Retry logInLDAP after ${error.message} ${error.stackTraceToString()}"
                )
                delay(1000L)
                true
            }
        }
    }

    /**
     * Order matters: the token is saved first, and the previous user is compared with the new one
     * before setLastSuccessfulLogin overwrites it.
     */
    private suspend fun onSuccessfulLogin(
        tokenBundle: AccessToken,
        idToken: JWTContent,
    ) {
        authenticationLocalRepository.saveToken(tokenBundle)
        if (authenticationLocalRepository.isSharedDevice()) {
            val sharedDeviceInfo = authenticationLocalRepository.getSharedDeviceInfo()
            // Comparing with true treats a null sharedDeviceInfo the same as auto clean being off.
            if (sharedDeviceInfo?.isAutoCleanTab == true) {
                // Check if user is different from previous user
                val lastUser = authenticationLocalRepository.getLastSuccessfulLogin()
                // Example: if the last stored login is userA and userB now signs in, the previous
                // user's storage and accounts are cleared; userA signing in again keeps them.
                if (lastUser != idToken.preferredUsername) {
                    // Delete data of previous user
                    val result = annoyUserManager.clearStorageAndAccounts()
                    Log.d("LoginUsecase", "Clear shared device storage on change user : $result")
                }
            }
        }
        authenticationLocalRepository.setLastSuccessfulLogin(idToken.preferredUsername)
        // Writes the same username under both device fact keys, then calls commit.
        deviceFacts.edit().apply {
            putString("KEY_LAST_SUCCESSFUL_LOGIN", idToken.preferredUsername)
            putString("CURRENT_USER", idToken.preferredUsername)
            commit()
        }
        // Schedules the next token check from the bundle just saved.
        CheckTokenWorker.scheduleNextJob(appContext, tokenBundle)
    }

    /**
     * Only missing realm, association, LDAP user and unknown errors go to Crashlytics as
     * exceptions; credential, password reset and connectivity errors are written only to the
     * Android log, with connectivity also showing the current network state.
     */
    private fun logLoginError(error: Throwable) {
        if (error is MissingRealmException) {
            Log.e("LoginError", "Missing realm")
            val firebaseCrashlytics = FirebaseCrashlytics.getInstance()
            firebaseCrashlytics.recordException(error)
        } else if (error is ConnectivityException) {
            Log.e(
                "LoginError",
                "${error.message}, with network state ${runtimeContext.connection}"
            )
        } else if (error is InvalidCredentialsException) {
            Log.e("LoginError", "Invalid user credentials")
        } else if (error is AccountNotFullySetupException) {
            Log.e("LoginError", "Need reset password")
        } else if (error is AssociationExceptionError) {
            Log.e("LoginError", "Association error", error)
            val firebaseCrashlytics = FirebaseCrashlytics.getInstance()
            firebaseCrashlytics.recordException(error)
        } else if (error is UserNotFoundInLDAPException) {
            Log.e("LoginError", "UserNotFoundInLDAP ${error.message}", error)
            val firebaseCrashlytics = FirebaseCrashlytics.getInstance()
            firebaseCrashlytics.recordException(error)
        } else {
            Log.e("LoginError", "Unknown error", error)
            val firebaseCrashlytics = FirebaseCrashlytics.getInstance()
            firebaseCrashlytics.recordException(error)
        }
    }

    /**
     * Used when the token bundle comes from a browser sign-in, so there is no password grant or
     * LDAP step.
     */
    suspend fun loginAuthorizationCode(tokenBundle: AccessToken): Result<Uri?> {
        val realm = authenticationLocalRepository.getRealm() ?: return Result.failure(
            MissingRealmException()
        )

        // Set as soon as decoding succeeds, so a later failure still gives doLogout the decoded
        // token; it stays null if decoding itself throws.
        var idToken: JWTContent? = null
        var errorResult = runCatching {
            val decodedIdToken = authenticationTokenParser.getDecodedJwtTokenParts(tokenBundle.idToken)
            idToken = decodedIdToken
            if (authenticationLocalRepository.isSharedDevice()) {
                associateDeviceToUser(realm, tokenBundle, decodedIdToken).getOrThrow()
            }
            // Set only after association has succeeded, so a failed association never leaves the
            // browser flag set.
            authenticationLocalRepository.setBrowserLogin(true)
            onSuccessfulLogin(tokenBundle, decodedIdToken)

            // This value becomes the success result, or null when no captive portal URL is
            // returned.
            detectCaptivePortalUseCase.getCaptivePortalUrlToLaunch()
        }
        // Cancellation is propagated instead of being reported as a login error
        errorResult.exceptionOrNull()?.let { error ->
            if (error is CancellationException) throw error
        }
        // If error, clean state
        errorResult.exceptionOrNull()?.let { error ->
            logLoginError(error)
            // Reached only for non-cancellation errors; the failure Result is still returned after
            // the cleanup.
            logoutUseCase.doLogout(idToken, realm, tokenBundle)
        }

        return errorResult
    }

    /**
     * Clears the browser login flag first, so a password login never keeps the flag from an
     * earlier browser sign-in.
     */
    suspend fun login(login: String, password: String): Result<Uri?> {
        val realm = authenticationLocalRepository.getRealm() ?: return Result.failure(
            MissingRealmException()
        )

        var idToken: JWTContent? = null
        var tokenBundle: AccessToken? = null
        authenticationLocalRepository.clearBrowserLogin()
        // mapCatching turns anything thrown in the block, including a failed parallel job rethrown
        // by awaitAll, into the returned failure.
        var errorResult = getTokenBundle(realm, login, password)
            .mapCatching {
                // Kept outside the block so doLogout gets the token even when a later step fails;
                // it stays null if the password grant fails.
                tokenBundle = it
                val decodedIdToken = authenticationTokenParser.getDecodedJwtTokenParts(it.idToken)
                idToken = decodedIdToken
                val parallelJobs = mutableListOf<Deferred<Unit>>()
                if (authenticationLocalRepository.isSharedDevice()) {
                    // getOrThrow turns a failed association Result into an exception, so awaitAll
                    // sees the job as failed.
                    parallelJobs += backgroundScope.async {
                        associateDeviceToUser(realm, it, decodedIdToken).getOrThrow()
                    }
                }
                // Inside this let, it is the LDAP configuration, not the token bundle; the LDAP
                // job is added only when a configuration is stored.
                authenticationLocalRepository.getLDAPConfiguration()?.let {
                    parallelJobs += backgroundScope.async {
                        logInLDAP(it, login, password).getOrThrow()
                    }
                }
                // Waits for both jobs and rethrows the first failure. With no jobs it returns at
                // once, so onSuccessfulLogin runs only if association and LDAP both succeeded or
                // were skipped.
                parallelJobs.awaitAll()
                onSuccessfulLogin(it, decodedIdToken)
                detectCaptivePortalUseCase.getCaptivePortalUrlToLaunch()
            }
        // If error, clean state
        errorResult.exceptionOrNull()?.let { error ->
            logLoginError(error)
            // Unlike loginAuthorizationCode, there is no separate cancellation check here, so
            // every failure is logged and cleaned up.
            logoutUseCase.doLogout(idToken, realm, tokenBundle)
        }

        return errorResult
    }

}
