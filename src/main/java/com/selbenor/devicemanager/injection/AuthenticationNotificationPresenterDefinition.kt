/*
 * Koin definition that builds the authentication notification presenter from one dependency
 * resolved by type and the application's Android context.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.authentication.AuthenticationNotificationPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Any passed parameters are ignored, and androidContext() only works once a context has been
 * registered when Koin starts.
 */
internal val AuthenticationNotificationPresenterDefinition: (Scope, ParametersHolder) -> AuthenticationNotificationPresenter = { scope, _ ->
    AuthenticationNotificationPresenter(
            scope.get(),
            scope.androidContext()
    )
}
