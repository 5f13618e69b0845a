/*
 * Builds the ScriptExecutorFactory as a ScriptExecutorFactoryImpl. Its inputs are the execution
 * context, every ScriptLibrary registered in Koin, and the process-event observer chosen by
 * PROCESS_EVENT_OBSERVER.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.sqoolcommon.tracking.ProcessEvent
import com.selbenor.devicemanager.j2v8.ScriptExecutorFactoryImpl
import com.fennevik.common.context.ExecutionContext
import com.fennevik.scriptrunner.ScriptExecutorFactory
import com.fennevik.scriptrunner.ScriptLibrary
import io.reactivex.Observer
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ScriptExecutorFactoryProvider : Function2<Scope, ParametersHolder, ScriptExecutorFactory> {
    override fun invoke(scope: Scope, params: ParametersHolder): ScriptExecutorFactory {
        val context = scope.get<ExecutionContext>()
        // getAll collects every ScriptLibrary definition in the scope, and it returns an empty
        // list when none is registered.
        val libraries = scope.getAll<ScriptLibrary>()
        val observer = scope.get<Observer<ProcessEvent<*>>>(PROCESS_EVENT_OBSERVER)
        return ScriptExecutorFactoryImpl(context, libraries, observer)
    }
}
