/*
 * Turns the stream of ConfigurationServices into a stream of LogsService Retrofit clients. Each
 * configuration emission builds a new client pointed at the configured logs endpoint, with a
 * device-id header interceptor registered on it.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.api.LogsService
import com.fennevik.common.services.RetrofitFactory
import com.fennevik.sqoolcommon.configuration.model.ConfigurationServices
import io.reactivex.Observable
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.scope.Scope

internal object LogsServiceObservableDefinition : Function2<Scope, ParametersHolder, Observable<LogsService>> {
    override fun invoke(scope: Scope, params: ParametersHolder): Observable<LogsService> {
        // Because a client is rebuilt per emission, a changed logs endpoint reaches downstream
        // subscribers as a fresh client.
        return scope.get<Observable<ConfigurationServices>>(TypeQualifier(ConfigurationServices::class))
                .map {
                    // RetrofitFactory and the interceptor are looked up again inside map on every
                    // emission.
                    scope.get<RetrofitFactory>()
                            .getRxRetrofit(
                                    it.services.logs.endPoint,
                                    interceptors = setOf(scope.get<AddDeviceIdHeaderInterceptor>())
                            )
                            .create(LogsService::class.java)
                }
    }
}
