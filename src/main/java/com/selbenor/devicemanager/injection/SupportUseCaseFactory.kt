/*
 * Creates a SupportUseCase from the Android context and the scope's SupportRepository, which
 * SupportRepositoryFactory can provide.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.support.SupportRepository
import com.selbenor.devicemanager.support.SupportUseCase
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SupportUseCaseFactory : Function2<Scope, ParametersHolder, SupportUseCase> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SupportUseCase {
        // androidContext() requires the context to have been registered when Koin was started.
        return SupportUseCase(scope.androidContext(), scope.get<SupportRepository>())
    }
}
