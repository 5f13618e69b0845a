package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.authentication.AuthenticationService
import com.fennevik.sqoolcommon.configuration.model.ConfigurationServices
import io.reactivex.Observable
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.scope.Scope

// Blocks until the configuration providing the authentication endpoint is available.
internal val AuthenticationServiceDefinition: (Scope, ParametersHolder) -> AuthenticationService = { scope, _ ->
    scope.get<Observable<ConfigurationServices>>(TypeQualifier(ConfigurationServices::class))
            .map(AuthenticationServiceFactory(scope))
            .blockingFirst()
}
