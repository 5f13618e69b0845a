/*
 * Wires a ConfigurationUnitsManager from the Koin scope. Its configuration stream is read from the
 * resolved ConfigurationTopicHandler, so that handler must be resolvable when this definition
 * runs.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.model.PlatformEvent
import com.selbenor.devicemanager.configuration.ConfigurationTopicHandler
import com.selbenor.devicemanager.configuration.ConfigurationUnitsManager
import com.selbenor.devicemanager.configuration.PayloadExecutorFactory
import io.reactivex.subjects.PublishSubject
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import unnamed.GLOBAL_CONFIG_OBSERVABLE

object ConfigurationUnitsManagerDefinition : (Scope, ParametersHolder) -> ConfigurationUnitsManager {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ConfigurationUnitsManager {
        // Platform events reach the manager twice: as a read-only stream, through hide() on the
        // shared PublishSubject, and as the PLATFORM_EVENT_OBSERVER binding. The global
        // configuration observable is the one shared with ProcessWatcherDefinition.
        return ConfigurationUnitsManager(
            scope.get<ConfigurationTopicHandler>().configurationObservable,
            scope.get(),
            scope.get(),
            scope.get<PayloadExecutorFactory>(),
            scope.get<PublishSubject<PlatformEvent>>(PLATFORM_EVENT_SUBJECT)
                .hide(),
            scope.get(PLATFORM_EVENT_OBSERVER),
            scope.get(GLOBAL_CONFIG_OBSERVABLE),
            scope.get(PROCESS_EVENT_OBSERVER),
            scope.get()
        )
    }

}
