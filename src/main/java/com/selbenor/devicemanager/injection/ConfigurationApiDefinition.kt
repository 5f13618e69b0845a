/*
 * Koin factory function that builds the ConfigurationApi Retrofit client from the scope's
 * RetrofitFactory, using the RxJava flavour of Retrofit.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.common.services.RetrofitFactory
import com.fennevik.sqoolcommon.configuration.ConfigurationApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ConfigurationApiDefinition : Function2<Scope, ParametersHolder, ConfigurationApi> {
    override fun invoke(scope: Scope, params: ParametersHolder): ConfigurationApi {
        // The base URL is hard-coded here rather than read from configuration.
        return scope.get<RetrofitFactory>().getRxRetrofit("https://www.example.com").create(ConfigurationApi::class.java)
    }
}
