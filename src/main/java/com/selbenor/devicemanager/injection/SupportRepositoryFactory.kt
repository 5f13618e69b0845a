/*
 * Provides the SupportRepository as a SupportRepositoryImpl built from the scope's
 * AnnoyUserManager, so consumers depend on the interface while only this factory names the
 * implementation.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.support.SupportRepository
import com.selbenor.devicemanager.support.SupportRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SupportRepositoryFactory : Function2<Scope, ParametersHolder, SupportRepository> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SupportRepository {
        return SupportRepositoryImpl(scope.get<AnnoyUserManager>())
    }
}
