/*
 * Runs an OpenID Connect authorization-code login and logout through AppAuth, with the login page
 * shown in a custom-tab browser. The discovery URI comes from the stored realm and the
 * authentication endpoint of the first configuration emitted. getAuthRequest fetches the discovery
 * document, stores a fresh AuthState and builds the request that showLogin launches. The result
 * reaches AuthenticationActivity through PendingIntents, and loadTokensFromAuthorizationCode then
 * exchanges the code for an AccessToken. Custom-tab browsers found at construction are unsuspended
 * while the login is shown and suspended again by a countdown, which cancelBrowserLockCountdown
 * stops before reapplying the general app suspension.
 */
package com.selbenor.devicemanager.authentication.utils

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.selbenor.devicemanager.R
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.authentication.AccessToken
import com.selbenor.devicemanager.authentication.AuthenticationActivity
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.domain.LoadAccessTokenUseCase
import com.selbenor.devicemanager.domain.SuspendAppsUntilAuthUseCase
import com.selbenor.devicemanager.domain.getSharedDevicePackages
import com.fennevik.common.utils.launchSafely
import com.fennevik.sqoolcommon.configuration.model.ConfigurationServices
import io.reactivex.Observable
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ClientAuthentication
import net.openid.appauth.ClientSecretBasic
import net.openid.appauth.EndSessionRequest
import net.openid.appauth.TokenResponse
import net.openid.appauth.browser.BrowserSelector
import net.openid.appauth.connectivity.DefaultConnectionBuilder

/**
 * One instance keeps the AuthState from the last discovery fetch, the running countdown job and a
 * weakly held AuthorizationService between calls, so its methods share that state.
 */
class OAuthHelper constructor(
    context: Context,
    private val confServiceObservable: Observable<ConfigurationServices>,
    private val loadAccessTokenUseCase: LoadAccessTokenUseCase,
    private val annoyUserManager: AnnoyUserManager,
    private val authenticationLocalRepository: AuthenticationLocalRepository,
    private val suspendAppsUntilAuthUseCase: SuspendAppsUntilAuthUseCase,
) {
    companion object {
        /**
         * Request code that logout passes to startActivityForResult, so the logout result reaches
         * the activity under this value.
         */
        const val RC_LOGOUT_OK = 102
        const val RC_LOGOUT_KO = 103
        /**
         * Distinct request codes keep the success and error PendingIntents apart, because the
         * system treats PendingIntents with the same request code and equal intents as one.
         */
        private const val RC_AUTH_OK = 100
        private const val RC_AUTH_KO = 101
        private const val TAG = "OAuthHelper"
        private const val CLIENT_ID = "android-cloud-backend"

        /*
         * Delay before the custom-tab-enabled browsers are suspended again once the login is shown.
         * Below API 26 (Build.VERSION_CODES#O) the longer countdown is used.
         */
        private const val LOCK_BROWSERS_COUNTDOWN_API24 = 2 * 60 * 1000L // 2 minutes
        private const val LOCK_BROWSERS_COUNTDOWN = 10 * 1000L // 10 seconds

        /**
         * Redirect URI placed in the authorization request; the server sends the browser back to
         * it after login.
         */
        private const val REDIRECT_LOGIN_URI: String = "app://com.selbenor.devicemanager/connect"
        /**
         * Post-logout redirect passed in the end-session request built by logout.
         */
        private const val REDIRECT_LOGOUT_URI: String = "app://com.selbenor.devicemanager/logout"
        private const val responseType = "code"
        private const val scope = "openid"
    }

    /**
     * Replaced on each successful discovery fetch in getAuthRequest and null until the first one.
     */
    internal var authState: AuthState? = null
    /**
     * Weak so the cached service can be collected; getAuthorizationService rebuilds it once the
     * reference has been cleared.
     */
    private var authorizationServiceRef: WeakReference<AuthorizationService> = WeakReference(null)
    /**
     * At most one countdown is kept here, because startBrowserLockCountdown cancels the previous
     * job before storing the new one.
     */
    private var browserLockCountdown: Job? = null
    /**
     * Filled once at construction and read both to unsuspend and to resuspend, so both act on the
     * same package list.
     */
    private val customTabBrowsersToUnsuspend: MutableList<String> = mutableListOf()

    /**
     * Runs at construction, so the list reflects the browsers installed at that time, and the
     * constructing thread blocks on the repository read inside getCustomTabBrowsersToUnsuspend.
     */
    init {
        customTabBrowsersToUnsuspend.clear()
        customTabBrowsersToUnsuspend.addAll(getCustomTabBrowsersToUnsuspend(context))
    }

    /**
     * Each call creates a new service with AppAuth's default connection builder; the caller owns
     * it, as showLogin shows by disposing its instance.
     */
    internal fun newAuthorizationServiceInstance(context: Context): AuthorizationService {
        val appAuthConfiguration =
            AppAuthConfiguration.Builder()
                .setConnectionBuilder(DefaultConnectionBuilder.INSTANCE)
                .build()
        return AuthorizationService(context, appAuthConfiguration)
    }

    /**
     * Returns the cached service while the weak reference still holds it; otherwise it builds one
     * on the application context, so no Activity is retained, and caches that.
     */
    private fun getAuthorizationService(context: Context): AuthorizationService {
        return authorizationServiceRef.get() ?: newAuthorizationServiceInstance(
            context.applicationContext
        )
            .also {
                authorizationServiceRef = WeakReference(it)
            }
    }

    private suspend fun buildOpenIdConnectDiscoveryUri(): String {
        val realm = authenticationLocalRepository.getRealm()
        val endpoint =
            confServiceObservable.blockingFirst().services.authentication.endPoint + "auth"
        val path = "/realms/$realm/.well-known/openid-configuration"
        return endpoint.plus(path)
    }

    /**
     * Bridges AppAuth's callback-based discovery fetch into a suspend call that resumes with the
     * built request or with the failure.
     */
    internal suspend fun getAuthRequest(): AuthorizationRequest {
        val discoveryUri = buildOpenIdConnectDiscoveryUri()

        return suspendCoroutine { continuation ->
            AuthorizationServiceConfiguration.fetchFromUrl(Uri.parse(discoveryUri),
                object : AuthorizationServiceConfiguration.RetrieveConfigurationCallback {
                    override fun onFetchConfigurationCompleted(
                        configuration: AuthorizationServiceConfiguration?,
                        ex: AuthorizationException?
                    ) {
                        if (ex != null) {
                            // There was a failure to retrieve the configuration
                            val errorMessage = "Failed to retrieve configuration"
                            Log.e(TAG, errorMessage, ex)
                            continuation.resumeWithException(ex)
                        } else {
                            // A non-null configuration replaces authState; if it is null, an
                            // earlier authState, when one exists, is still used to build the
                            // request.
                            configuration?.let { authState = AuthState(configuration) }
                            val request =
                                authState?.authorizationServiceConfiguration?.let { configuration ->
                                    val client = CLIENT_ID
                                    val responseType = responseType
                                    val redirectUri = Uri.parse(REDIRECT_LOGIN_URI)
                                    val builder: AuthorizationRequest.Builder =
                                        AuthorizationRequest.Builder(
                                            configuration, client, responseType, redirectUri,
                                        )
                                    // Scope openid makes this an OpenID Connect request, and
                                    // prompt=login asks the server to show the login form even
                                    // when a session already exists.
                                    builder.setScope(scope).setPrompt("login").build()
                                }
                            // The request is missing only when no AuthState exists at all, which
                            // turns into this exception.
                            request?.let {
                                continuation.resume(request)
                            } ?: run {
                                continuation.resumeWithException(Exception("Cannot build AuthorizationRequest"))
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * Work runs in the activity's lifecycleScope on the main thread; errors handed to onError show
     * a toast and a debug log instead of reaching the caller.
     */
    fun showLoginScreen(activity: FragmentActivity) {
        val context = activity.applicationContext
        activity.lifecycleScope.launchSafely(
            Dispatchers.Main, onError = {
                Toast.makeText(
                    context,
                    R.string.authentication_connect_default_error,
                    Toast.LENGTH_LONG
                ).show()
                Log.d(TAG, "Cannot show login screen because of ${it.message}")
            }) {
            // Browsers are unsuspended and the countdown started before showLogin, so the custom
            // tab can open, and the countdown resuspends them even if the login never completes.
            annoyUserManager.applicationUnSuspend(customTabBrowsersToUnsuspend)
            startBrowserLockCountdown(activity)
            showLogin(activity)
        }
    }

    @Throws(ActivityNotFoundException::class)
    private suspend fun showLogin(activity: Activity) {
        // Runs on IO because building the discovery URI blocks on the configuration observable.
        withContext(Dispatchers.IO) {
            val ctx = activity.applicationContext
            // A fresh service rather than the cached one, because the finally block below disposes
            // it once the request has been launched.
            val authorizationService = newAuthorizationServiceInstance(activity)
            try {
                val authRequest = getAuthRequest()
                val customTabsIntent =
                    authorizationService.createCustomTabsIntentBuilder(authRequest.toUri())
                        .setShowTitle(true).build()
                // Both PendingIntents open AuthenticationActivity; they are mutable so AppAuth can
                // add the response or error extras when it sends them.
                val postAuthorizationIntent =
                    PendingIntent.getActivity(
                        ctx, RC_AUTH_OK, Intent(ctx, AuthenticationActivity::class.java),
                        PendingIntent.FLAG_MUTABLE
                    )
                val errorIntent =
                    PendingIntent.getActivity(
                        ctx, RC_AUTH_KO, Intent(ctx, AuthenticationActivity::class.java),
                        PendingIntent.FLAG_MUTABLE
                    )
                authorizationService.performAuthorizationRequest(
                    authRequest, postAuthorizationIntent, errorIntent, customTabsIntent
                )
            } finally {
                // Failures from dispose are only logged, so they neither replace an exception from
                // the try block nor fail a launch that already happened.
                try {
                    authorizationService.dispose()
                } catch (e: Exception) {
                    Log.e(
                        TAG,
                        "AuthorizationService dispose called but Service is not registered"
                    )
                }
            }
        }
    }

    /**
     * Reads either the response or the error from the intent delivered to AuthenticationActivity;
     * a missing response becomes a plain Exception whose message includes the error, which may
     * itself be null.
     */
    @Throws(Exception::class)
    suspend fun loadTokensFromAuthorizationCode(
        context: Context,
        intent: Intent,
    ): AccessToken {
        val authorizationResponse = AuthorizationResponse.fromIntent(intent)
        val exception = AuthorizationException.fromIntent(intent)

        if (authorizationResponse != null) {
            return obtainTokens(context, authorizationResponse)
        } else {
            Log.e(TAG, "Authorization failed: $exception")
            throw Exception("Authorization failed: $exception")
        }
    }

    private suspend fun obtainTokens(
        context: Context,
        authorizationResponse: AuthorizationResponse,
    ): AccessToken {
        // Uses the cached service, so consecutive token exchanges can share one instance.
        val authorizationService = getAuthorizationService(context)
        val clientAuth: ClientAuthentication = ClientSecretBasic("CLIENT_SECRET_PLACEHOLDER")
        val tokenResponse = suspendCoroutine { continuation ->
            authorizationService.performTokenRequest(
                authorizationResponse.createTokenExchangeRequest(),
                clientAuth,
                object : AuthorizationService.TokenResponseCallback {
                    override fun onTokenRequestCompleted(
                        response: TokenResponse?,
                        ex: AuthorizationException?
                    ) {
                        if (ex != null) {
                            // The token request failed
                            val errorMessage = "Failed to retrieve configuration"
                            Log.e(TAG, errorMessage, ex)
                            continuation.resumeWithException(ex)
                        } else {
                            response?.let { continuation.resume(it) } ?: run {
                                continuation.resumeWithException(Exception("Unknown error"))
                            }
                        }
                    }
                },
            )
        }

        // Every field is required: a response lacking the access, refresh or ID token, the token
        // type or the expiry time makes requireNotNull throw IllegalArgumentException. Example for
        // the expiry below: a time 3,600,500 ms ahead of now gives 3600 after integer division,
        // and a time already past gives a negative value.
        val accessToken = requireNotNull(tokenResponse.accessToken)
        // AppAuth gives the expiry as a time; the token keeps the seconds left, as expires_in.
        val expiresIn = ((requireNotNull(tokenResponse.accessTokenExpirationTime) - System.currentTimeMillis()) / 1000).toInt()
        val refreshToken = requireNotNull(tokenResponse.refreshToken)
        val idToken = requireNotNull(tokenResponse.idToken)
        val tokenType = requireNotNull(tokenResponse.tokenType)

        return AccessToken(
            accessToken = accessToken,
            tokenType = tokenType,
            refreshToken = refreshToken,
            expiresIn = expiresIn,
            idToken = idToken
        )
    }

    /**
     * Fetches the discovery document again instead of reading authState, so logout does not depend
     * on a login having run in this instance.
     */
    suspend fun logout(activity: Activity) {
        val discoveryUri = buildOpenIdConnectDiscoveryUri()

        val authorizationServiceConfiguration: AuthorizationServiceConfiguration =
            suspendCoroutine { continuation ->
                AuthorizationServiceConfiguration.fetchFromUrl(
                    Uri.parse(discoveryUri),
                    object : AuthorizationServiceConfiguration.RetrieveConfigurationCallback {
                        override fun onFetchConfigurationCompleted(
                            configuration: AuthorizationServiceConfiguration?,
                            ex: AuthorizationException?
                        ) {
                            if (ex != null) {
                                // There was a failure to retrieve the configuration
                                val errorMessage = "Failed to retrieve configuration"
                                Log.e(TAG, errorMessage, ex)
                                continuation.resumeWithException(ex)
                            } else {
                                configuration?.let { continuation.resume(configuration) } ?: run {
                                    continuation.resumeWithException(Exception("Cannot retrieve configuration"))
                                }
                            }
                        }
                    }
                )
            }

        // idToken is null when no access token is stored, and the hint is then left out of the
        // request.
        val accessToken = loadAccessTokenUseCase.invoke()
        val idToken = accessToken?.idToken

        val endSessionRequest =
            EndSessionRequest.Builder(authorizationServiceConfiguration)
                .setIdTokenHint(idToken)
                .setPostLogoutRedirectUri(Uri.parse(REDIRECT_LOGOUT_URI))
                .build()

        val authorizationService = getAuthorizationService(activity)
        val endSessionIntent =
            authorizationService.getEndSessionRequestIntent(endSessionRequest)
        // The end-session page runs in the browser and returns through REDIRECT_LOGOUT_URI; the
        // activity receives the outcome under RC_LOGOUT_OK.
        activity.startActivityForResult(endSessionIntent, RC_LOGOUT_OK)
    }

    /**
     * Cancelling the previous job first means a repeated login restarts the timer instead of
     * stacking suspensions.
     */
    private fun startBrowserLockCountdown(activity: FragmentActivity) {
        browserLockCountdown?.cancel()
        browserLockCountdown = activity.lifecycleScope.launchSafely {
            /**
             * Suspend the custom-tab-enabled browsers again when the countdown expires.
             * A longer countdown is used below API 26 (Build.VERSION_CODES.O).
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Example: on API 26 or newer the browsers are suspended again 10 seconds after
                // the login is shown; below it, after 2 minutes.
                delay(LOCK_BROWSERS_COUNTDOWN)
            } else {
                delay(LOCK_BROWSERS_COUNTDOWN_API24)
            }
            if (isActive) { // non è stato chiamato lo stop del countdown
                // Suspends the same package list that showLoginScreen unsuspended, with the short
                // and long messages taken from resources.
                annoyUserManager.applicationSuspend(
                    customTabBrowsersToUnsuspend,
                    activity.getString(R.string.authentication_suspend_short),
                    activity.getString(R.string.authentication_suspend_long)
                )
            }
        }
    }

    /**
     * Cancelling interrupts the countdown's delay, so its browser suspension never runs; the
     * general suspension from the use case is applied instead.
     */
    suspend fun cancelBrowserLockCountdown() {
        browserLockCountdown?.cancel()
        suspendAppsUntilAuthUseCase.applySuspendApplications()
    }

    /**
     * Keeps installed browsers that support custom tabs, then keeps only those also present in the
     * first element of the pair from getSharedDevicePackages. Example: custom-tab browsers [a, b]
     * and shared packages [b, c] give [b]. Missing shared device info or an empty shared list
     * gives an empty list, so nothing is unsuspended.
     */
    private fun getCustomTabBrowsersToUnsuspend(context: Context): List<String> {
        val customTabBrowsersList =
            BrowserSelector.getAllBrowsers(context)
                .filter { it.useCustomTab }
                .map { it.packageName }
        // runBlocking holds the calling thread, here the constructor's, until the repository
        // returns.
        val sharedDeviceInfo = runBlocking { authenticationLocalRepository.getSharedDeviceInfo() }
        return sharedDeviceInfo?.let { info ->
            val sharedPackages = getSharedDevicePackages(info, customTabBrowsersList).first
            sharedPackages.takeIf { it.isNotEmpty() }?.filter { customTabBrowsersList.contains(it) }
        } ?: emptyList()
    }
}
