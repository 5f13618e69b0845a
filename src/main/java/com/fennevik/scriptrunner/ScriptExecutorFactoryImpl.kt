/*
 * Creates a JavaScriptRunner for each context. Every runner shares the same ExecutionContext,
 * library collection and optional progress observer.
 */
package com.fennevik.scriptrunner

import com.fennevik.common.context.ExecutionContext
import com.fennevik.sqoolcommon.tracking.ProcessEvent

import io.reactivex.Observer

class ScriptExecutorFactoryImpl(
        private val context: ExecutionContext,
        private val libraries: Collection<ScriptLibrary>,
        private val processEventObserver: Observer<ProcessEvent<*>>? = null
) : ScriptExecutorFactory {

    override fun create(payloadExecutionContext: ScriptContext): ScriptExecutor =
            JavaScriptRunner(
                    context,
                    payloadExecutionContext,
                    libraries,
                    processEventObserver)

}
