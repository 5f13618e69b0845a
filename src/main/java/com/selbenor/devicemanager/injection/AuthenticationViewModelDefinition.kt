/*
 * Koin definition that builds AuthenticationViewModel from three constructor dependencies, each
 * resolved by type from the scope.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.authentication.AuthenticationViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The type of each scope.get() comes from the constructor parameter at that position.
 */
internal val AuthenticationViewModelDefinition: (Scope, ParametersHolder) -> AuthenticationViewModel = { scope, _ ->
    AuthenticationViewModel(
            scope.get(),
            scope.get(),
            scope.get()
    )
}
