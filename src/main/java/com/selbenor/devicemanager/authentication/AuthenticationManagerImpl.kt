/*
 * Supplies stored access tokens, schedules the token check when the object is built, and records a
 * shared-device notification when the old token exists but the current one is gone. Construction
 * starts a background coroutine, so it returns before scheduling finishes. Both token getters
 * reload through the same use case on every call rather than caching. dispose cancels the
 * coroutine scope and the RxJava composite together.
 */
package com.selbenor.devicemanager.authentication

import android.content.Context
import com.selbenor.devicemanager.authentication.utils.CheckTokenWorker
import com.selbenor.devicemanager.domain.LoadAccessTokenUseCase
import com.selbenor.devicemanager.domain.LoadOldAccessTokenUseCase
import io.reactivex.disposables.CompositeDisposable
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

const val AUTHENTICATION_CAPTIVE_PORTAL_KEY = "captive_portal"
const val AUTHENTICATION_DEEP_LINK = "app://com.selbenor.devicemanager/authentication"
const val AUTHENTICATION_REALM_KEY = "realm_name"
const val AUTHENTICATION_SHARED_KEY = "is_shared_device"
const val AUTHENTICATION_SHORTCUT_TITLE = "Authentification"
const val LDAP_CONFIGURATION_KEY = "ldap_configuration"

class AuthenticationManagerImpl(
    private val context: Context,
    private val loadAccessTokenUseCase: LoadAccessTokenUseCase,
    private val loadOldAccessTokenUseCase: LoadOldAccessTokenUseCase,
    private val sharedDevicesRepository: SharedDevicesRepository
) : AuthenticationManager {

    private var disposable = CompositeDisposable()

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and its other work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        scope.launch(Dispatchers.IO) {
            // The token may be null when none is stored, and it is still passed to the scheduler.
            CheckTokenWorker.scheduleNextJob(context = context, token = loadAccessTokenUseCase())
        }
    }

    override suspend fun getAccessToken(): String {
        // Callers get an empty string, not null, when no token is loaded.
        return loadAccessTokenUseCase()?.accessToken ?: ""
    }

    override suspend fun getFullAccessToken(): AccessToken? {
        return loadAccessTokenUseCase()
    }

    override fun dispose() {
        // A disposed CompositeDisposable disposes anything added later straight away, so this
        // instance can't be reused afterwards.
        disposable.dispose()
        scope.cancel()
    }

    override suspend fun updateAuthLog() {
        val oldAccessToken = loadOldAccessTokenUseCase()
        val accessToken = loadAccessTokenUseCase()
        // Old token present and current null gives a notification with false. Both present, or old
        // missing, does nothing.
        if (accessToken == null && oldAccessToken != null) {
            sharedDevicesRepository.insertSharedDeviceNotification(oldAccessToken, false)
        }
    }

    companion object {
        val LOG = Logger.getLogger(AuthenticationManager::class.java.name)
    }
}
