/*
 * Builds SupportViewModel from the scope's SupportUseCase and BlockedParametersUseCase, ending the
 * chain that runs from SupportRepositoryFactory through SupportUseCaseFactory to this view model.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.configurableparameters.domain.BlockedParametersUseCase
import com.selbenor.devicemanager.support.SupportUseCase
import com.selbenor.devicemanager.support.SupportViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SupportViewModelFactory : Function2<Scope, ParametersHolder, SupportViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SupportViewModel {
        return SupportViewModel(scope.get<SupportUseCase>(), scope.get<BlockedParametersUseCase>())
    }
}
