/*
 * Grants or revokes notification listener access for a component and lists the packages that hold
 * it, choosing a route by SDK level. On N and N_MR1 both operations go through the colon-separated
 * enabled_notification_listeners secure setting, which is read and then rewritten whole. On P
 * through S_V2 they call NotificationManager directly. On other levels, setting does nothing and
 * listing returns an empty list.
 */
package com.fennevik.sqool.hiddenandroidmethods

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.provider.Settings

object NotificationManagerHidden {

    private fun getNotificationManager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun setNotificationListenerAccessGranted(
        context: Context,
        componentName: ComponentName,
        granted: Boolean
    ) {
        // O, O_MR1 and any level above S_V2 match no branch, so the call returns without changing
        // anything.
        when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.N, Build.VERSION_CODES.N_MR1 ->
                setNotificationListenerAccessGrantedSDK24(context, componentName, granted)
            in Build.VERSION_CODES.P..Build.VERSION_CODES.S_V2 ->
                getNotificationManager(context).setNotificationListenerAccessGranted(
                    componentName,
                    granted
                )
        }
    }


    private const val ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners"

    fun getEnabledNotificationListenerPackages(context: Context): List<String> =
        when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.N, Build.VERSION_CODES.N_MR1 ->
                getEnabledNotificationListenerPackagesSDK24(context)
            in Build.VERSION_CODES.P..Build.VERSION_CODES.S_V2 ->
                getNotificationManager(context).enabledNotificationListenerPackages
            else -> emptyList()
        }

    /**
     * Reads the enabled listeners from the colon-separated secure setting.
     */
    private fun getEnabledNotificationListenersSDK24(context: Context): Set<ComponentName> =
        Settings.Secure.getString(context.contentResolver, ENABLED_NOTIFICATION_LISTENERS)
            ?.split(":")
            ?.mapNotNull { ComponentName.unflattenFromString(it) }
            ?.toSet()
            ?: emptySet()

    private fun setNotificationListenerAccessGrantedSDK24(
        context: Context,
        componentName: ComponentName,
        granted: Boolean
    ) {
        // The whole setting is rebuilt from the current set, so adding a component already present
        // or removing one that is absent leaves the same entries. For example, "a/a.X:b/b.Y" with
        // b/b.Y revoked is written back as "a/a.X".
        val notificationListeners = getEnabledNotificationListenersSDK24(context).toMutableSet()
        if (granted) {
            notificationListeners.add(componentName)
        } else {
            notificationListeners.remove(componentName)
        }
        // Entries that unflattenFromString could not parse were dropped on reading, so they are
        // not written back.
        val value = notificationListeners.joinToString(separator = ":") { it.flattenToString() }
        Settings.Secure.putString(context.contentResolver, ENABLED_NOTIFICATION_LISTENERS, value)
    }

    /**
     * A package with several enabled components appears once per component, because names are
     * mapped without removing duplicates.
     */
    private fun getEnabledNotificationListenerPackagesSDK24(context: Context): List<String> =
        getEnabledNotificationListenersSDK24(context).map { it.packageName }
}
