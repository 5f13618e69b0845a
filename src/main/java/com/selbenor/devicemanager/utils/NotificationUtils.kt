/*
 * Posts one ongoing authentication status notification, either a connected version naming the user
 * and organization or a disconnected version. Both use the same id, so each replaces the other.
 * Both builders post to the channel made by createNotificationChannel, which must exist before
 * they can show on Android 8 and later. The connected version opens the authentication screen on
 * tap and offers a disconnect action that starts the logout screen. The disconnected version
 * offers only a connect action to the authentication screen.
 */
package com.selbenor.devicemanager.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import com.selbenor.devicemanager.R
import com.selbenor.devicemanager.authentication.AuthenticationActivity
import com.selbenor.devicemanager.authentication.LogoutActivity
import com.selbenor.devicemanager.authentication.models.UserInfo

class NotificationUtils {
    companion object {
        /**
         * Request code for the authentication PendingIntent. Both notifications use the same
         * intent and code, so they share one PendingIntent.
         */
        private const val AUTH_NOTIFICATION_REQUEST_CODE = 101
        /**
         * Shared by both builders and createNotificationChannel. Changing it in only one place
         * leaves the notifications pointing at a channel that was never created.
         */
        private const val AUTH_CHANNEL_ID = "auth_channel_id"
        private const val AUTH_CHANNEL_NAME = "Authentification"
        const val AUTH_NOTIFICATION_ID = 0

        fun createAuthenticatedNotification(context: Context, userInfo: UserInfo) {
            // auth_notification_text must hold two format arguments, filled with the username
            // first and then the organization name.
            val connectedText = String.format(
                context.getString(R.string.auth_notification_text),
                userInfo.username,
                userInfo.organizationName
            )

            // The notification is ongoing, so the user cannot swipe it away. On Android 8 and
            // later, the channel's low importance, not PRIORITY_HIGH, decides how it is shown.
            val notification = NotificationCompat.Builder(context, AUTH_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.auth_connected))
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(connectedText)
                )
                .addAction(
                    R.drawable.ic_auth_notification,
                    context.getString(R.string.disconnect),
                    createDisconnectNotificationPendingIntent(context)
                )
                .setContentIntent(createGoToAuthenticationViewNotificationPendingIntent(context))
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_auth_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()

            with(NotificationManagerCompat.from(context)) {
                notify(AUTH_NOTIFICATION_ID, notification)
            }
        }

        fun createUnauthenticatedNotification(context: Context) {
            // This version sets no content intent, so tapping its body does nothing. Only the
            // connect action opens the authentication screen.
            val notification = NotificationCompat.Builder(context, AUTH_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.auth_disconnected))
                .addAction(
                    R.drawable.ic_auth_notification,
                    context.getString(R.string.connect),
                    createGoToAuthenticationViewNotificationPendingIntent(context)
                )
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_auth_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()

            with(NotificationManagerCompat.from(context)) {
                notify(AUTH_NOTIFICATION_ID, notification)
            }
        }

        private fun createGoToAuthenticationViewNotificationPendingIntent(context: Context): PendingIntent? {
            val notificationIntent = Intent(context, AuthenticationActivity::class.java)

            // The activity is started with its parent stack, so back navigation leads to its
            // declared parent.
            return TaskStackBuilder.create(context).run {
                addNextIntentWithParentStack(notificationIntent)
                getPendingIntent(
                    AUTH_NOTIFICATION_REQUEST_CODE,
                    PendingIntent.FLAG_IMMUTABLE
                )
            }
        }

        private fun createDisconnectNotificationPendingIntent(context: Context): PendingIntent? {
            val notificationIntent = Intent(context, LogoutActivity::class.java)
            // Starts logout in a new task after clearing any existing task. FLAG_ONE_SHOT lets the
            // PendingIntent be sent only once.
            notificationIntent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK;
            return PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun createNotificationChannel(context: Context) {
            val serviceChannel = NotificationChannel(
                AUTH_CHANNEL_ID,
                AUTH_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            )

            // Light settings must be set before createNotificationChannel, because the app cannot
            // change a channel's settings once it is created.
            serviceChannel.lightColor = Color.BLUE
            serviceChannel.enableLights(true)

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(serviceChannel)
        }
    }
}
