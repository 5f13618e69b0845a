/*
 * Koin definition that builds LogoutViewModel from two constructor dependencies resolved by type.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.authentication.LogoutViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Each scope.get() takes the type of its constructor parameter by position.
 */
internal val LogoutViewModelDefinition: (Scope, ParametersHolder) -> LogoutViewModel = { scope, _ ->
    LogoutViewModel(
            scope.get(),
            scope.get()
    )
}
