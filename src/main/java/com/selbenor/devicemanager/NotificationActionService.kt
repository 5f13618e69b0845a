/*
 * Handles the notification action displayNotificationChanel: it cancels notification 1001 and
 * starts the system update from the file path carried in the KEY_FILE_PATH extra.
 */
package com.selbenor.devicemanager

import android.app.IntentService
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.selbenor.devicemanager.utils.launchSystemUpdate

class NotificationActionService : IntentService("NotificationActionService") {
    override fun onHandleIntent(intent: Intent?) {
        if ("displayNotificationChanel" == intent?.action) {
            NotificationManagerCompat.from(this).cancel(1001)
            launchSystemUpdate(intent?.getStringExtra("KEY_FILE_PATH"))
        }
    }
}
