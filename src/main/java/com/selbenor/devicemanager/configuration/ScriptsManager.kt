package com.selbenor.devicemanager.configuration

import com.google.gson.Gson
import com.fennevik.common.context.ExecutionContext
import com.fennevik.scriptrunner.ScriptContext
import com.fennevik.scriptrunner.ScriptExecutorFactory
import com.fennevik.scriptrunner.SequentialExecutionTransformer
import com.fennevik.sqoolcommon.status.Command
import com.fennevik.sqoolcommon.status.CommandHandler
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Runs each script version received on the scripts topics, one at a time, through the script
 * executor (which reports the run to the process events) and persists its result. As the
 * "scripts" command handler it lists the scripts received.
 */
class ScriptsManager(
    private val scriptsObservable: Observable<ScriptContext>,
    private val scriptExecutorFactory: ScriptExecutorFactory,
    private val context: ExecutionContext,
    private val gson: Gson
) : CommandHandler {
    override val command = "scripts"

    private val received = mutableListOf<String>()
    private var disposable: Disposable? = null

    fun start() {
        disposable?.dispose()
        disposable = scriptsObservable
            .doOnNext { script -> script.name?.let { synchronized(received) { received.add(it) } } }
            .compose(SequentialExecutionTransformer(scriptExecutorFactory))
            .subscribe({ it.persist(context, gson) }, { LOG.log(Level.SEVERE, "scripts", it) })
    }

    override fun handleCommand(command: Command): Maybe<*> = when (command.command.lowercase()) {
        "list" -> Maybe.just(synchronized(received) { received.toList() })
        else -> Maybe.just("Unknown command ${command.command}")
    }

    companion object {
        private val LOG = Logger.getLogger(ScriptsManager::class.java.name)
    }
}
