/*
 * Koin definition for the authentication widget presenter, combining four resolved dependencies,
 * the Android context and a coroutine scope.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.authentication.AuthenticationWidgetPresenter
import kotlinx.coroutines.GlobalScope
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * GlobalScope is passed in directly, not resolved from Koin, and a new constructor parameter needs
 * another scope.get() here.
 */
internal val AuthenticationWidgetPresenterDefinition: (Scope, ParametersHolder) -> AuthenticationWidgetPresenter = { scope, _ ->
    AuthenticationWidgetPresenter(
            scope.get(),
            scope.androidContext(),
            GlobalScope,
            scope.get(),
            scope.get(),
            scope.get()
    )
}
