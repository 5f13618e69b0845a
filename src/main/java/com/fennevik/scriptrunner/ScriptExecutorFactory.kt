/*
 * Produces a new executor for each script context it is given.
 */
package com.fennevik.scriptrunner

interface ScriptExecutorFactory {

    fun create(payloadExecutionContext: ScriptContext): ScriptExecutor

}
