package com.fennevik.scriptrunner.libraries

import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Function
import com.eclipsesource.v8.V8Object
import com.fennevik.scriptrunner.InternalScriptExecutor
import com.fennevik.scriptrunner.arrayOf

/**
 * A library's objects for one script run. A callback that a script handed to the library is
 * answered Node-style, callback(error, result); what the callback returns, or the exception it
 * throws, then ends the run if it was the last one pending.
 */
abstract class BaseLibraryImpl(protected val executor: InternalScriptExecutor) {

    val runtime: V8
        get() = executor.runtime

    /** An array result (the ids of what a call started) reaches the script as a JavaScript array. */
    fun resultCallback(callback: V8Object, result: Any?) =
        answer(callback, V8.getUndefined(), if (result is Array<*>) runtime.arrayOf(*result) else result)

    fun errorCallback(callback: V8Object, error: Throwable) = answer(callback, error.toString(), V8.getUndefined())

    private fun answer(callback: V8Object, error: Any?, result: Any?) {
        val returned: Any? = try {
            (callback as V8Function).call(null, runtime.arrayOf(error, result))
        } catch (e: Exception) {
            e
        }
        executor.callbackCalled(callback, returned, shouldClose = true)
    }
}
