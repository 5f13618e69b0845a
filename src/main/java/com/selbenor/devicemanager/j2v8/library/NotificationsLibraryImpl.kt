/*
 * Exposes a global notifications object to scripts in the V8 runtime, with notify, cancel and
 * cancelAll backed by the Android NotificationManager. The constructor does all the work. It first
 * makes sure the low-importance channel exists, then registers the object and its three functions,
 * so they are usable as soon as the library is created.
 */
package com.selbenor.devicemanager.j2v8.library

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.eclipsesource.v8.V8Object
import com.google.gson.Gson
import com.selbenor.devicemanager.R
import com.fennevik.scriptrunner.InternalScriptExecutor
import com.fennevik.scriptrunner.jsonString
import com.fennevik.scriptrunner.libraries.BaseLibraryImpl
import com.fennevik.scriptrunner.register
import com.fennevik.scriptrunner.registerVoid
import java.util.logging.Logger

class NotificationsLibraryImpl(
    private val context: Context,
    private val gson: Gson,
    executor: InternalScriptExecutor
) : BaseLibraryImpl(executor) {
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Runs before any function is registered, so notify cannot post before the channel exists
        // on Android 8 and later.
        createNotificationChannel()

        // Expose the "notifications" object to scripts
        val notifications = V8Object(runtime)
        runtime.add("notifications", notifications)
        runtime.registerResource(notifications)

        notifications.register("notify") { _, args ->
            if (args.length() < 1)
                throw IllegalArgumentException("Need a notificaiton payload")

            // The first script argument is turned into JSON and mapped by Gson onto
            // NotificationParams; any further arguments are ignored.
            val params = gson.fromJson(
                args.getObject(0).jsonString,
                NotificationParams::class.java
            )

            val notification = params.build(context)

            // Posting with an id already in use replaces that notification instead of adding a
            // second one.
            notificationManager.notify(params.id, notification)

            // The lambda's result is the id, which the script can later pass to cancel.
            params.id
        }

        notifications.register("cancelAll") { _, _ ->
            notificationManager.cancelAll()
        }

        notifications.registerVoid("cancel") { _, args ->
            if (args.length() < 1)
                throw IllegalArgumentException("Need a notificaiton payload")

            // The first argument is read as an integer notification id, such as the value notify
            // returned.
            notificationManager.cancel(args.getInteger(0))
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.notifications_channel_name)
            val descriptionText = context.getString(R.string.notifications_channel_description)
            val channel = NotificationChannel("com.selbenor.devicemanager.notifications", name, NotificationManager.IMPORTANCE_LOW)
                .apply {
                    description = descriptionText
                }

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
        private val LOG = Logger.getLogger(NotificationsLibraryImpl::class.java.name)
    }
}
