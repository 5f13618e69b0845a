/*
 * Koin definition that exposes AuthenticationRepositoryImpl under the AuthenticationRepository
 * interface, so injecting code depends only on the interface.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.authentication.AuthenticationRepository
import com.selbenor.devicemanager.authentication.AuthenticationRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Each scope.get() resolves the type of the constructor parameter in its position, and fails if no
 * definition exists for it.
 */
internal val AuthenticationRepositoryDefinition: (Scope, ParametersHolder) -> AuthenticationRepository = { scope, _ ->
    AuthenticationRepositoryImpl(
            scope.get(),
            scope.get()
    )
}
