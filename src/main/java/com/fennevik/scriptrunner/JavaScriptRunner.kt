/*
 * Runs one script in a V8 runtime and reports its outcome as an RxJava Single. The runtime is
 * created on first access, seeded with a constructor helper, `global`, `context` and `__dirname`,
 * and then each library registers itself against this runner. `perform` evaluates the main source,
 * resolves a runner object, calls its `check` and, when that returns true, its `perform`, then
 * finishes through `callbackCalled`. The run ends only when the set of pending callbacks is empty:
 * the result is emitted, a run event goes to the observer, and the memory scope, runtime and
 * scheduler are released. The emitter, result and callback set are mutable state shared by these
 * methods.
 */
package com.fennevik.scriptrunner

import com.eclipsesource.v8.JavaVoidCallback
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Function
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8Value
import com.eclipsesource.v8.utils.MemoryManager
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.log.Log
import com.fennevik.common.utils.singleThreadScheduler
import com.fennevik.common.utils.tryOrNull
import com.fennevik.sqoolcommon.tracking.ProcessEvent
import io.reactivex.Observer
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.schedulers.Schedulers
import java.util.logging.Level
import java.util.logging.Logger
import org.threeten.bp.Instant

/**
 * Logs the message with the caller's location, only when the level is enabled
 */
private inline fun Logger.logAt(level: Level, thrown: Throwable? = null, message: () -> String) {
    // The level is checked before the lambda runs, so the message string is built only when it
    // will actually be logged.
    if (isLoggable(level)) {
        val logData = Log.getLogData(3)
        logp(level, logData.className, logData.toString(), message(), thrown)
    }
}

internal class JavaScriptRunner(
    private val context: ExecutionContext,
    internal val scriptContext: ScriptContext,
    private val libraries: Collection<ScriptLibrary>,
    private val processEventObserver: Observer<ProcessEvent<*>>? = null,
    override val scheduler: Scheduler? = singleThreadScheduler("v8")
)
    : InternalScriptExecutor
{
    companion object {
        private val LOG = Logger.getLogger(JavaScriptRunner::class.java.name)
        /**
         * Function constructing a runner
         */
        internal const val RUNNER_CTOR_NAME = "__ctor_runner"
        /**
         * Kotlin cannot apply `new` to a script class directly, so `getRunner` calls this plain
         * function by name with the class and a fresh runner context.
         */
        private const val RUNNER_CTOR_SOURCE = "function $RUNNER_CTOR_NAME(clazz, context) { return new clazz(context); }"

        /**
         * Script log
         */
        private val JSLOG = Logger.getLogger("[JS]")
    }

    private var _v8: V8? = null
    override val runtime: V8
        get() {
            // The getter has no locking; the throw below covers the case where the field is null
            // again after initialization.
            if (_v8 == null) {
                // The field is assigned before `initializeRuntime` and the library registrations
                // run, because both read `runtime` again and would otherwise create a second
                // runtime.
                _v8 = V8.createV8Runtime()
                initializeRuntime()
                for (library in libraries) {
                    library.register(this)
                }
            }
            return _v8 ?: throw AssertionError("Set to null by another thread")
        }

    override fun clean() {
        // The scope is released before the runtime so the handles it tracks are already freed when
        // `release(true)` checks for unreleased handles.
        scope?.release()
        scope = null
        runtime.release(true)
        scheduler?.shutdown()
    }

    override var callback: V8Object? = null
    private var emitter: SingleEmitter<ScriptExecutionResult>? = null
    private var executionResult: ScriptExecutionResult? = null
    private val shouldPerform: Boolean
        get() = emitter != null

    private fun initializeRuntime() {
        // JS helpers
        runtime.executeScript(RUNNER_CTOR_SOURCE, "__runner_ctor.js", 0)

        // object global
        val v8Global = V8Object(runtime).also {
            runtime.add("global", it)
            // Registered resources are released together with the runtime, so these objects need
            // no separate release.
            runtime.registerResource(it)
        }

        // object context
        val v8Context = runnerContext()
        runtime.add("context", v8Context)
        runtime.registerResource(v8Context)
        // __dirname
        runtime.add("__dirname", scriptContext.baseDirectory.absolutePath)

    }

    /**
     * Create the serialized context for the runner
     *
     * @see [runtime]
     */
    internal fun runnerContext(): V8Object = V8Object(runtime).apply {
        // This object and the logger below are tied to the runtime, so each call made from
        // `getRunner` adds one more object that lives until `clean`.
        runtime.registerResource(this)
        add("platform", "android")
        add("deviceId", context.deviceId)
        add("versionCode", context.versionCode)
        add("scriptName", scriptContext.name)
        add("trigger", scriptContext.trigger)
        add("basePath", context.filesDirectory.absolutePath)
        // `basePath` and `dataPath` both point at the files directory.
        add("dataPath", context.filesDirectory.absolutePath)
        add("userPath", context.worldReadableDirectory.resolve("Documents").absolutePath)
        V8Object(runtime).apply {
            runtime.registerResource(this)
            // context.logger.log
            registerJavaMethod(JavaVoidCallback { _, (message) ->
                JSLOG.logAt(Level.INFO) { message.toString() }
                addLog(Level.INFO, message.toString())
            }, "log")
            // context.logger.error
            registerJavaMethod(JavaVoidCallback { _, (message, e) ->
                JSLOG.logAt(Level.SEVERE) { "$message. Error $e" }
                addLog(Level.SEVERE, message.toString())
            }, "error")
            // context.logger.warn
            registerJavaMethod(JavaVoidCallback { _, (message) ->
                JSLOG.logAt(Level.WARNING) { message.toString() }
                addLog(Level.WARNING, message.toString())
            }, "warn")
            // context.logger.debug
            registerJavaMethod(JavaVoidCallback { _, (message) ->
                JSLOG.logAt(Level.FINE) { message.toString() }
                // Because `addLog` keeps only INFO and above, debug and verbose messages reach
                // JSLOG but never the run log.
                addLog(Level.FINE, message.toString())
            }, "debug")
            // context.logger.verbose
            registerJavaMethod(JavaVoidCallback { _, (message) ->
                JSLOG.finer(message.toString())
                addLog(Level.FINER, message.toString())
            }, "verbose")
        }.also {
            add("logger", it)
        }
    }

    // A script that fails to evaluate gives its exception, which ends the run as an error.
    private fun evaluate(): Any? = try {
        LOG.logAt(Level.FINE) { "Evaluate script for ${scriptContext.name}..." }
        // Any exception is returned as a value rather than thrown. `perform` then skips runner
        // lookup and passes it on, and the run ends as an error.
        runtime.executeScript(scriptContext.mainSource, "index.js", 0)
    } catch (e: Exception) {
        e
    }

    private fun getRunner(result: Any?): V8Object? = tryOrNull {
        LOG.logAt(Level.FINE) { "GetRunner script for ${scriptContext.name}..." }
        // An evaluation that yields a defined object is used as the runner. Otherwise
        // `configurationUnit` is tried first, then `global.Runner`.
        var runner: V8Object? = if (result is V8Object && !result.isUndefined) {
            result
        } else {
            // When evaluation yields no usable object, the runner is looked up as global
            // configurationUnit, then as global.Runner.
            runtime.getObject("configurationUnit").let {
                if (it.isUndefined) runtime.getObject("global").getObject("Runner") else it
            }
        }
        // Is the result a JavaScript class constructor ? Construct it with the runner context
        if (runner is V8Function) {
            LOG.logAt(Level.FINE) { "Result is a ctor. Constructing object..." }
            // The constructed instance receives a new context object, not the global `context`
            // added in `initializeRuntime`.
            runner = runtime.executeObjectFunction(RUNNER_CTOR_NAME, runtime.arrayOf(runner, runnerContext()))
        }
        // A lookup or construction that gives `undefined` is normalised to null, so the caller
        // only has to test for null.
        if (runner?.isUndefined == true) {
            runner = null
        }
        if (runner == null) {
            LOG.logAt(Level.WARNING) { "Script for ${scriptContext.name} cannot be obtained !" }
        }
        runner
    }

    override fun perform(): Single<ScriptExecutionResult> = Single.create<ScriptExecutionResult> {
        emitter = it
        executionResult = ScriptExecutionResult(scriptContext)
        // The scope tracks V8 handles created from here on, and `clean` releases them.
        scope = MemoryManager(runtime)
        // Placeholder callback held until the main evaluation ends
        registerCallback(V8.getUndefined())
        // evaluate script
        var result: Any? = evaluate()
        // Check result. Get runner, unless the evaluation failed
        val runner = if (result is Exception) null else getRunner(result)
        callback = runner
        // run !
        runner?.also {
            // A run event is sent once here when the runner starts, and again when the run ends.
            processEventObserver?.onNext(ScriptRunEvent(executionResult!!))
            result = try {
                LOG.logAt(Level.FINE) { "[${scriptContext.name}] Executing runner with options: [${scriptContext.options}]..." }
                // Execute check
                val args = scriptContext.options?.let { runtime.arrayOf(runtime.getObject("JSON").executeObjectFunction("parse", runtime.arrayOf(it.toString()))) }
                // `r` becomes the run result. If `check` returns false, the result is false and
                // `performResult` stays unset. If it returns true, the result is whatever
                // `perform` returns.
                var r = it.executeBooleanFunction("check", args).also {  LOG.logAt(Level.FINE) { "[${scriptContext.name}] check() -> $it" } }
                executionResult!!.checkResult = r
                if (r) {
                    // execute perform
                    r = it.executeBooleanFunction("perform", args).also { LOG.logAt(Level.FINE) { "[${scriptContext.name}] perform() -> $it" } }
                    executionResult!!.performResult = r
                }
                r
            } catch (e: Exception) {
                LOG.logAt(Level.SEVERE, e) { "[${scriptContext.name}] Error while evaluating runner" }
                e
            }
        }
        // Without a runner, the result is the evaluation value or its exception. If no other
        // callbacks are pending, this call ends the run.
        callbackCalled(V8.getUndefined(), result)
    }.subscribeOn(scheduler ?: Schedulers.io())

    private var scope: MemoryManager? = null

    // This is a set, so registering the same value twice needs only one `callbackCalled` to clear
    // it.
    private val callbacks = mutableSetOf<V8Value?>()
    private val hasCallbacks get() = callbacks.size > 0

    override fun registerCallback(callback: V8Value?) {
        if (callback != null) {
            callbacks.add(callback)
        }
    }

    // A null callback is ignored and cannot end the run.
    override fun callbackCalled(callback: V8Value?, result: Any?, shouldClose: Boolean) {
        if (callback != null) {
            callbacks.remove(callback)
            if (shouldClose) {
                callback.close()
            }
            if (!hasCallbacks) {
                executionResult?.endTime = Instant.now()
                emitter?.also {
                    LOG.logAt(Level.FINE) { "[${scriptContext.name}] ending -> $result" }
                    executionResult?.result = when (result) {
                        // A script result of `undefined` is stored as null.
                        V8.getUndefined() -> null
                        else -> result
                    }
                    when (result) {
                        is Exception -> {
                            // `tryOnError` does not throw when the subscriber is already gone.
                            // `exceptionResult` is set after emitting, so only the later run event
                            // sees it.
                            it.tryOnError(result)
                            executionResult?.exceptionResult = true
                        }
                        else -> {
                            it.onSuccess(executionResult!!)
                        }
                    }
                    executionResult?.also {
                        processEventObserver?.onNext(ScriptRunEvent(it))
                    }
                    // Clearing the emitter makes any later `callbackCalled` skip emission and
                    // cleanup.
                    emitter = null
                    clean()
                }
            } else {
                LOG.logAt(Level.FINE) { "[${scriptContext.name}] still has callbacks ${result}" }
            }
        }
    }

    override fun addLog(level: Level, message: String) {
        // With standard level values, WARNING (900) and SEVERE (1000) pass the INFO threshold
        // (800), while FINE (500) and FINER (400) are dropped.
        if (level.intValue() >= Level.INFO.intValue()) {
            executionResult?.log?.add("[${level}] $message")
        }
    }
}
