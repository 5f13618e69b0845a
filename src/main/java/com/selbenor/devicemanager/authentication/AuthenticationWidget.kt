package com.selbenor.devicemanager.authentication

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The sign-in widget of the launcher's home screen; the presenter draws it whenever the launcher
 * asks for an update.
 */
class AuthenticationWidget : AppWidgetProvider(), KoinComponent {
    private val authenticationWidgetPresenter: AuthenticationWidgetPresenter by inject()

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        authenticationWidgetPresenter.updateWidget()
    }

    companion object {
        val authWidgetComponentName = ComponentName("com.selbenor.devicemanager", AuthenticationWidget::class.java.name)
    }
}
