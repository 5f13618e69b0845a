/*
 * Derives a stream of MQTT configurations from the scope's ConfigurationServices stream by passing
 * each emitted value through MqttConfigurationSelector, which keeps only its mqtt entry.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.sqoolcommon.configuration.MQTTConfiguration
import com.fennevik.sqoolcommon.configuration.model.ConfigurationServices
import io.reactivex.Observable
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.scope.Scope

internal object MqttConfigurationObservableFactory
    : Function2<Scope, ParametersHolder, Observable<MQTTConfiguration>> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Observable<MQTTConfiguration> {
        // The source stream is looked up with a TypeQualifier on ConfigurationServices, so it must
        // be registered under that qualifier; an unqualified Observable definition would not
        // match.
        return scope.get<Observable<ConfigurationServices>>(
            TypeQualifier(ConfigurationServices::class)
        )
            .map(MqttConfigurationSelector)
    }
}
