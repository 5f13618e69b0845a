/*
 * Koin definition that builds GetConnectedUserUseCase from two dependencies that Koin resolves by
 * type.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.domain.GetConnectedUserUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Resolution fails if either constructor parameter type has no registered definition.
 */
internal val ConnectedUserUseCaseDefinition: (Scope, ParametersHolder) -> GetConnectedUserUseCase = { scope, _ ->
    GetConnectedUserUseCase(
            scope.get(),
            scope.get()
    )
}
