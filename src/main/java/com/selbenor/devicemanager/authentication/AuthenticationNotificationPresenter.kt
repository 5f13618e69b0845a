/*
 * Keeps the authentication notification in step with whether authentication is configured and who
 * is connected. Init collects the configuration flow. True creates the channel where needed and
 * restarts a collector that posts an authenticated or unauthenticated notification for each
 * emitted user. False cancels that collector and removes notification 0. Restarting means at most
 * one user collector runs at a time.
 */
package com.selbenor.devicemanager.authentication

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.selbenor.devicemanager.domain.GetConnectedUserUseCase
import com.selbenor.devicemanager.utils.NotificationUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map

class AuthenticationNotificationPresenter(
    private val getConnectedUserUseCase: GetConnectedUserUseCase,
    private val appContext: Context,
    private val mainScope: CoroutineScope = GlobalScope
) {
    /**
     * Collector of connectedUser. It stays null until configuration first reports true.
     */
    private var displayNotificationJob: Job? = null

    init {
        getConnectedUserUseCase.isAuthenticationConfigured
            .map {
                if (it) {
                    // Notification channels exist only from API 26, so older versions skip
                    // creation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationUtils.createNotificationChannel(appContext)
                    }
                    startDisplayNotificationJob()
                } else {
                    clearNotification()
                }
            }
            .launchIn(mainScope)
    }

    private fun startDisplayNotificationJob() {
        // Cancelling first stops repeated true emissions from leaving several collectors posting
        // at once.
        displayNotificationJob?.cancel()
        displayNotificationJob = getConnectedUserUseCase.connectedUser
            .map {
                if (it != null) {
                    NotificationUtils.createAuthenticatedNotification(appContext, it)
                } else {
                    NotificationUtils.createUnauthenticatedNotification(appContext)
                }
            }
            .launchIn(mainScope)
    }

    private fun clearNotification() {
        displayNotificationJob?.cancel()
        NotificationManagerCompat.from(appContext).cancel(0)
    }
}
