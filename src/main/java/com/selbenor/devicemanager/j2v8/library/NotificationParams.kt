package com.selbenor.devicemanager.j2v8.library

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat
import com.selbenor.devicemanager.R

/**
 * A notification as scripts and the process watcher describe it, posted under [id] on the app's
 * notifications channel.
 */
data class NotificationParams(
    val id: Int,
    val title: String,
    val alarm: Boolean = false,
    val group: String? = null,
    val isGroupSummary: Boolean = false,
    val isOngoing: Boolean = false,
    /** Flags added to the built notification's own (Notification.FLAG_*). */
    val foregroundNotificationMask: Int = 0,
    /** A sticky notification stays when it is touched. */
    val sticky: Boolean = false,
    val priority: Int = NotificationCompat.PRIORITY_DEFAULT,
    val progress: NotificationProgress? = null,
    val silent: Boolean = false,
) {
    fun build(context: Context): Notification =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setContentTitle(title)
            .setGroup(group)
            .setGroupSummary(isGroupSummary)
            .setOngoing(isOngoing)
            .setAutoCancel(!sticky)
            .setOnlyAlertOnce(!alarm)
            .setPriority(priority)
            .setSilent(silent)
            .apply { progress?.let { setProgress(it.max, it.progress, it.indeterminate) } }
            .build()
            .apply { flags = flags or foregroundNotificationMask }

    companion object {
        const val CHANNEL_ID = "com.selbenor.devicemanager.notifications"
    }
}
