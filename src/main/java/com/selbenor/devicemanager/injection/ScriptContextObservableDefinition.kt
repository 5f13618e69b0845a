/*
 * Registers the scriptsObservable of the resolved ConfigurationTopicHandler as the Observable of
 * ScriptContext, so consumers depend on the stream and not on the handler.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.configuration.ConfigurationTopicHandler
import com.fennevik.scriptrunner.ScriptContext
import io.reactivex.Observable
import org.koin.core.definition.Definition

internal val ScriptContextObservableDefinition: Definition<Observable<ScriptContext>> = {
    get<ConfigurationTopicHandler>().scriptsObservable
}
