package com.selbenor.devicemanager.j2v8

import com.fennevik.common.context.ExecutionContext
import com.fennevik.scriptrunner.JavaScriptRunner
import com.fennevik.scriptrunner.ScriptContext
import com.fennevik.scriptrunner.ScriptExecutor
import com.fennevik.scriptrunner.ScriptExecutorFactory
import com.fennevik.scriptrunner.ScriptLibrary
import com.fennevik.sqoolcommon.tracking.ProcessEvent
import io.reactivex.Observer

/**
 * When asked to create an executor for some [ScriptContext], passes it
 * along with its own stateful members to a new [JavaScriptRunner] instance
 */
class ScriptExecutorFactoryImpl(
    private val context: ExecutionContext,
    private val libraries: Collection<ScriptLibrary>,
    private val processEventObserver: Observer<ProcessEvent<*>>? = null
) : ScriptExecutorFactory {

    override fun create(payloadExecutionContext: ScriptContext): ScriptExecutor {
        // Every executor gets a fresh v8Scheduler and so its own thread. The context, libraries
        // and observer are shared by all executors.
        return JavaScriptRunner(context, payloadExecutionContext, libraries, processEventObserver, v8Scheduler())
    }

}
