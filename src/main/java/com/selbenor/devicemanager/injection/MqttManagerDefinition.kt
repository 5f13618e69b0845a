/*
 * Builds the MQTTManager from the Koin scope. Its configuration comes as an Observable bound under
 * a type qualifier for MQTTConfiguration, not as a single resolved value.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.common.android.exception.CrashlyticsLogger
import com.fennevik.common.android.ssl.SslTunnelFactory
import com.fennevik.sqoolcommon.configuration.MQTTConfiguration
import com.fennevik.sqoolcommon.mqtt.MQTTManager
import io.reactivex.Observable
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.scope.Scope

object MqttManagerDefinition : (Scope, ParametersHolder) -> MQTTManager {
    override fun invoke(scope: Scope, parameters: ParametersHolder): MQTTManager {
        // The last three arguments are fixed literals rather than scope lookups, so changing them
        // means editing this definition. The SSL tunnel factory and crash logger types are given
        // explicitly so that each lookup is unambiguous.
        return MQTTManager(
                scope.get<Observable<MQTTConfiguration>>(TypeQualifier(MQTTConfiguration::class)),
                scope.get(),
                scope.get(),
                scope.get(PROCESS_EVENT_OBSERVER),
                scope.get<SslTunnelFactory>(),
                scope.get<CrashlyticsLogger>(),
                scope.get(),
                "desktop",
                "U2FsdGVkX1+9aMhsKCewfYLLvk3eygfvSZvzPJT1xRY=",
                "iYwfDDoa05U0ijrBHJadJaKvzaBodg"
        )
    }
}
