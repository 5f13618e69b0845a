package com.selbenor.devicemanager.authentication

import android.appwidget.AppWidgetProvider
import android.content.ComponentName

/**
 * The sign-in widget of the launcher's home screen.
 */
class AuthenticationWidget : AppWidgetProvider() {
    companion object {
        val authWidgetComponentName = ComponentName("com.selbenor.devicemanager", AuthenticationWidget::class.java.name)
    }
}
