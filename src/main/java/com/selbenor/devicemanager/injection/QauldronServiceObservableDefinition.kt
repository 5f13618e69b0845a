/*
 * Maps each ConfigurationServices emission to a QauldronService Retrofit client aimed at the
 * qauldron endpoint from that configuration. The client has the AddDeviceIdHeaderInterceptor
 * registered among its interceptors.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.api.QauldronService
import com.fennevik.common.services.RetrofitFactory
import com.fennevik.sqoolcommon.configuration.model.ConfigurationServices
import io.reactivex.Observable
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.scope.Scope

internal object QauldronServiceObservableDefinition : Function2<Scope, ParametersHolder, Observable<QauldronService>> {
    override fun invoke(scope: Scope, params: ParametersHolder): Observable<QauldronService> {
        // The TypeQualifier picks the ConfigurationServices-qualified observable. A new client is
        // created on each emission, so subscribers see endpoint changes.
        return scope.get<Observable<ConfigurationServices>>(TypeQualifier(ConfigurationServices::class))
                .map {
                    // RetrofitFactory and the interceptor are resolved again inside map for every
                    // emission.
                    scope.get<RetrofitFactory>()
                            .getRxRetrofit(
                                    it.services.qauldron.endPoint,
                                    interceptors = setOf(scope.get<AddDeviceIdHeaderInterceptor>())
                            )
                            .create(QauldronService::class.java)
                }
    }
}
