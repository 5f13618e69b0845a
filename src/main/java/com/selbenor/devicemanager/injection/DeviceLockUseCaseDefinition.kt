/*
 * Koin definition that builds a DeviceLockUseCase around the AndroidSettingsRepository resolved
 * from the same scope.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.annoy.domain.AndroidSettingsRepository
import com.selbenor.devicemanager.annoy.domain.DeviceLockUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DeviceLockUseCaseDefinition : Function2<Scope, ParametersHolder, DeviceLockUseCase> {
    override fun invoke(scope: Scope, params: ParametersHolder): DeviceLockUseCase {
        // Resolution fails at this point if no AndroidSettingsRepository is registered in the
        // scope.
        return DeviceLockUseCase(scope.get<AndroidSettingsRepository>())
    }
}
