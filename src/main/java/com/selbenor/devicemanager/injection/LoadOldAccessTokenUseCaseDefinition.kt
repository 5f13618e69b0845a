/*
 * Koin definition that exposes LoadOldAccessTokenUseCaseImpl under the LoadOldAccessTokenUseCase
 * interface, with one dependency resolved by type.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.domain.LoadOldAccessTokenUseCase
import com.selbenor.devicemanager.domain.LoadOldAccessTokenUseCaseImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Injection-time parameters are ignored, and the single dependency is resolved from the scope.
 */
internal val LoadOldAccessTokenUseCaseDefinition: (Scope, ParametersHolder) -> LoadOldAccessTokenUseCase = { scope, _ ->
    LoadOldAccessTokenUseCaseImpl(
            scope.get()
    )
}
