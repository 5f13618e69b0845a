/*
 * Extends ScriptExecutor with the V8 runtime, an optional callback object and a scheduler. It adds
 * hooks to register a callback, add log lines and report callback results.
 */
package com.fennevik.scriptrunner

import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8Value
import io.reactivex.Scheduler
import java.util.logging.Level

interface InternalScriptExecutor: ScriptExecutor {
    val runtime: V8
    val callback: V8Object?
    val scheduler: Scheduler?
    fun registerCallback(callback: V8Value?)
    fun addLog(level: Level, message: String)
    fun callbackCalled(callback: V8Value?, result: Any?, shouldClose: Boolean = false)
}
