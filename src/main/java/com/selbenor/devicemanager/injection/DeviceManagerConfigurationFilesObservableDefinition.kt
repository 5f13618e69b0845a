/*
 * Derives the device manager's file layout from the MQTT configuration stream. Each emitted
 * MQTTConfiguration is mapped to a DeviceManagerConfigurationFiles whose device directory sits
 * under the execution context's files directory. The payload, results and configuration-file
 * locations are read from that same context. The resulting observable emits again whenever the
 * MQTT configuration observable emits.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.utils.DeviceManagerConfigurationFiles
import com.selbenor.devicemanager.utils.deviceConfigurationFile
import com.selbenor.devicemanager.utils.payloadsDirectory
import com.selbenor.devicemanager.utils.resultsDirectory
import com.fennevik.common.context.ExecutionContext
import com.fennevik.sqoolcommon.configuration.MQTTConfiguration
import io.reactivex.Observable
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.scope.Scope

internal object DeviceManagerConfigurationFilesObservableDefinition : Function2<Scope, ParametersHolder, Observable<DeviceManagerConfigurationFiles>> {
    override fun invoke(scope: Scope, params: ParametersHolder): Observable<DeviceManagerConfigurationFiles> {
        // The TypeQualifier selects the MQTTConfiguration-qualified observable; without it Koin
        // would look for an unqualified Observable binding.
        return scope.get<Observable<MQTTConfiguration>>(TypeQualifier(MQTTConfiguration::class))
                .map {
                    // ExecutionContext is resolved again on every emission, not once when the
                    // observable is built.
                    with (scope.get<ExecutionContext>()) {
                        // For topic "a/b/c" the device directory is "b". A topic with no '/' makes
                        // the index throw inside map, which terminates the stream with an error.
                        DeviceManagerConfigurationFiles(
                                // The second segment of the MQTT topic names the device directory
                                filesDirectory.resolve(it.topic.split('/')[1]),
                                payloadsDirectory = payloadsDirectory,
                                executionResultsDirectory = resultsDirectory,
                                deviceConfigurationFile = deviceConfigurationFile
                        )
                    }
                }
    }
}
