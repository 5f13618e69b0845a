/*
 * Keeps the authentication home-screen widget in step with two flows from the use case. When the
 * configured flag changes, the widget component is enabled and the widget added in place of the
 * shortcut, or it is disabled, its launcher entry dropped and the stored icon version cleared.
 * Each connected-user emission rebuilds the RemoteViews for the connected or disconnected state
 * and pushes them through AppWidgetManager. updateWidget redraws on demand from the current user.
 * Both collectors start in init on the given scope, GlobalScope by default.
 */
package com.selbenor.devicemanager.authentication

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

import com.selbenor.devicemanager.R
import com.selbenor.devicemanager.authentication.models.UserInfo
import com.selbenor.devicemanager.data.PreferencesRepository
import com.selbenor.devicemanager.domain.GetConnectedUserUseCase
import com.selbenor.devicemanager.shortcuts.LauncherDatabaseHelper
import com.selbenor.devicemanager.utils.LauncherUtils
import com.selbenor.devicemanager.utils.setComponentEnabled

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map

class AuthenticationWidgetPresenter(
    private val getConnectedUserUseCase: GetConnectedUserUseCase,
    private val appContext: Context,
    mainScope: CoroutineScope = GlobalScope,
    private val launcherUtils: LauncherUtils,
    private val preferencesRepository: PreferencesRepository,
    private val launcherDatabaseHelper: LauncherDatabaseHelper
) {

    private val appWidgetManager: AppWidgetManager =
        AppWidgetManager.getInstance(appContext)
    /**
     * Reassigned by each render before it is pushed, so it is never read uninitialised.
     */
    private lateinit var remoteViews: RemoteViews
    private val intent = Intent(appContext, AuthenticationActivity::class.java)
    /**
     * The same immutable intent with request code 0 serves both states and both click targets, so
     * a tap anywhere on the widget opens AuthenticationActivity.
     */
    private val pendingIntentLaunchActivity =
        PendingIntent.getActivity(
            appContext,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

    private lateinit var widgetText: String
    private lateinit var buttonText: String
    private var establishmentName: String? = null

    init {
        // The side effects run inside map, and launchIn collects the flow, so every emitted flag
        // triggers one display or removal.
        getConnectedUserUseCase.isAuthenticationConfigured
            .map {
                if (it) displayAuthWidget() else removeAuthWidget()
            }.launchIn(mainScope)

        // A null user, as after disconnecting, also emits and redraws the widget in the
        // disconnected state.
        getConnectedUserUseCase.connectedUser
            .map { user ->
                when {
                    user != null -> authenticatedWidget(user)
                    else -> unauthenticatedWidget()
                }
            }.launchIn(mainScope)
    }

    /***
     * Add the widget and remove the authentication shortcut when authentication is configured.
     */
    internal fun displayAuthWidget() {
        setWidgetEnable(true)
        // Drops the launcher shortcut for this URI so the widget takes its place instead of
        // appearing beside it.
        launcherDatabaseHelper.removeIntentShortcut("app://com.selbenor.devicemanager/authentication")
        launcherUtils.createAuthWidget()
    }

    /***
     * Remove the auth widget when authentication isn't configured.
     */
    internal suspend fun removeAuthWidget() {
        setWidgetEnable(false)
        // The launcher entry is matched by the flattened component name string of the widget
        // provider.
        launcherDatabaseHelper.removeWidget(
            AuthenticationWidget.authWidgetComponentName.flattenToString()
        )
        preferencesRepository.clearAuthIconVersion()
    }

    fun updateWidget() {
        // Reads the current snapshot synchronously instead of waiting for the next emission.
        val user = getConnectedUserUseCase.connectedUser.value
        when {
            user != null -> authenticatedWidget(user)
            else -> unauthenticatedWidget()
        }
    }

    internal fun authenticatedWidget(userInfo: UserInfo) {
        // Unlike the disconnected state, the establishment row is always made visible here.
        establishmentName = userInfo.organizationName
        widgetText =
            appContext.getString(
                R.string.authentication_widget_text_connected,
                userInfo.username
            )
        buttonText = appContext.getString(R.string.disconnect)
        remoteViews = RemoteViews(
            appContext.packageName, R.layout.authentication_widget
        ).apply {
            setViewVisibility(R.id.widget_establishment_name, View.VISIBLE)
            setTextViewText(R.id.widget_establishment_name, establishmentName)
            setTextViewText(R.id.widget_text, widgetText)
            setTextViewText(R.id.widget_button, buttonText)
            setOnClickPendingIntent(R.id.widget_button, pendingIntentLaunchActivity)
            setOnClickPendingIntent(R.id.widget_layout, pendingIntentLaunchActivity)
        }
        // Updating by ComponentName replaces the views on every placed instance of this widget.
        appWidgetManager.updateAppWidget(AuthenticationWidget.authWidgetComponentName, remoteViews)
    }

    internal fun unauthenticatedWidget() {
        // runBlocking blocks the calling thread, whether the collector or an updateWidget caller,
        // until the establishment lookup returns.
        establishmentName = runBlocking { getConnectedUserUseCase.getEstablishment() }
        widgetText =
            appContext.getString(R.string.authentication_widget_text_disconnected)
        buttonText = appContext.getString(R.string.connect)
        remoteViews = RemoteViews(
            appContext.packageName, R.layout.authentication_widget
        ).apply {
            // A null establishment hides the row with GONE, so it takes no space in the layout.
            when {
                establishmentName != null -> {
                    setViewVisibility(R.id.widget_establishment_name, View.VISIBLE)
                    setTextViewText(R.id.widget_establishment_name, establishmentName)
                }
                else -> setViewVisibility(R.id.widget_establishment_name, View.GONE)
            }
            setTextViewText(R.id.widget_text, widgetText)
            setTextViewText(R.id.widget_button, buttonText)
            setOnClickPendingIntent(R.id.widget_button, pendingIntentLaunchActivity)
            setOnClickPendingIntent(R.id.widget_layout, pendingIntentLaunchActivity)
        }
        appWidgetManager.updateAppWidget(AuthenticationWidget.authWidgetComponentName, remoteViews)
    }

    /**
     * Switches the widget provider component on or off, which displayAuthWidget and
     * removeAuthWidget do before touching the launcher.
     */
    private fun setWidgetEnable(enable: Boolean) =
        appContext.setComponentEnabled(AuthenticationWidget.authWidgetComponentName, enable)
}
