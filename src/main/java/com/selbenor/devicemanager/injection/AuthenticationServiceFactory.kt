/*
 * Turns a loaded ConfigurationServices into an AuthenticationService by building a Retrofit client
 * aimed at the configured authentication endpoint.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.authentication.AuthenticationService
import com.fennevik.common.services.RetrofitFactory
import com.fennevik.sqoolcommon.configuration.model.ConfigurationServices
import org.koin.core.scope.Scope

/**
 * It implements Function1 so it can be passed straight to Observable.map, as
 * AuthenticationServiceDefinition does.
 */
internal class AuthenticationServiceFactory(private val scope: Scope) : Function1<ConfigurationServices, AuthenticationService> {

    /**
     * Every call looks up RetrofitFactory again and builds a new service.
     */
    override fun invoke(configuration: ConfigurationServices): AuthenticationService {
        // Retrofit.create returns a generated proxy that implements the interface's annotated
        // methods.
        return scope.get<RetrofitFactory>().getRetrofit(configuration.services.authentication.endPoint)
                .create(AuthenticationService::class.java)
    }
}
