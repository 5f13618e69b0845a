/*
 * Koin definition that exposes SaveTokenUseCaseImpl under the SaveTokenUseCase interface, built
 * from one dependency resolved by type.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.domain.SaveTokenUseCase
import com.selbenor.devicemanager.domain.SaveTokenUseCaseImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Consumers see only the SaveTokenUseCase interface, because that is the declared result type.
 */
internal val SaveTokenUseCaseDefinition: (Scope, ParametersHolder) -> SaveTokenUseCase = { scope, _ ->
    SaveTokenUseCaseImpl(
            scope.get()
    )
}
