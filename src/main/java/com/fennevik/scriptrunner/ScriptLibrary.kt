/*
 * Lets a library register itself with an internal script executor.
 */
package com.fennevik.scriptrunner

interface ScriptLibrary {

    fun register(executor: InternalScriptExecutor)

}
