/*
 * Logs the device out of a stored captive portal by sending an HTTP GET to the portal's logout URL
 * on the injected dispatcher. The portal record comes from the local authentication repository,
 * and the URL must pass two validity checks before any request is made. The outcome is only
 * logged; nothing is returned or thrown to the caller.
 */
package com.selbenor.devicemanager.domain

import android.util.Patterns
import android.webkit.URLUtil
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.fennevik.common.log.Log
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The dispatcher defaults to Dispatchers.IO because the blocking execute() call runs inside it.
 */
class LogoutCaptivePortalUseCaseImpl(private val authenticationLocalRepository: AuthenticationLocalRepository,
                                     private val dispatcher: CoroutineDispatcher = Dispatchers.IO) : LogoutCaptivePortalUseCase {

    override suspend fun invoke() {
        withContext(dispatcher) {
            // A null portal record makes invoke() return without doing anything.
            authenticationLocalRepository.getCaptivePortal()?.let {
                // Both checks must pass: the pattern match alone does not require an http or https
                // scheme, which isNetworkUrl does.
                if (Patterns.WEB_URL.matcher(it.portalLogoutURL).matches() && URLUtil.isNetworkUrl(it.portalLogoutURL)) {
                    val builder = OkHttpClient()
                    val request = Request.Builder()
                        .url(it.portalLogoutURL)
                        .build()

                    // Any exception, such as a connection failure, is caught and discarded, so it
                    // produces no log and invoke() still completes normally.
                    runCatching {
                        val response: Response = builder.newCall(request).execute()

                        // isSuccessful covers status codes 200 to 299, so a 404 falls to the
                        // SEVERE branch.
                        if (response.isSuccessful) {
                            if (LOG.isLoggable(Level.FINE)) {
                                val logData = Log.getLogData(3)
                                LOG.logp(Level.FINE, logData.className, logData.toString(), "Successfully disconnected from Captive Portal", null as Throwable?)
                            }
                        } else {
                            if (LOG.isLoggable(Level.SEVERE)) {
                                val logData = Log.getLogData(3)
                                LOG.logp(Level.SEVERE, logData.className, logData.toString(), "Error when disconnecting from Captive Portal", null as Throwable?)
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        private val LOG = Logger.getLogger(LogoutCaptivePortalUseCaseImpl::class.java.name)
    }
}
