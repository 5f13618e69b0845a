/*
 * Resolves an execution context, a runtime context and Gson from Koin, builds a
 * ConfigurationObservable for ConfigurationServices, and returns only its observable, so consumers
 * get a stream of service configuration.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.sqoolcommon.configuration.ConfigurationObservable
import com.fennevik.sqoolcommon.configuration.model.ConfigurationServices
import io.reactivex.Observable
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ConfigurationServicesObservableProvider : Function2<Scope, ParametersHolder, Observable<ConfigurationServices>> {
    /**
     * The class token given as type must name the same class as the generic argument.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): Observable<ConfigurationServices> = ConfigurationObservable<ConfigurationServices>(
        executionContext = scope.get(),
        runtimeContext = scope.get(),
        gson = scope.get(),
        type = ConfigurationServices::class.java
    ).observable
}
