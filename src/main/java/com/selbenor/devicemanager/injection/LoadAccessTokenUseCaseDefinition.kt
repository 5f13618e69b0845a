/*
 * Koin definition that exposes LoadAccessTokenUseCaseImpl under its LoadAccessTokenUseCase
 * interface, built from one resolved dependency.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.domain.LoadAccessTokenUseCase
import com.selbenor.devicemanager.domain.LoadAccessTokenUseCaseImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Declaring the interface as the result type lets callers inject the interface and not the
 * implementation.
 */
internal val LoadAccessTokenUseCaseDefinition: (Scope, ParametersHolder) -> LoadAccessTokenUseCase = { scope, _ ->
    LoadAccessTokenUseCaseImpl(
            scope.get()
    )
}
