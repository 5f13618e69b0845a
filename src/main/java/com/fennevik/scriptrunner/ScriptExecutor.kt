/*
 * Contract for running one script and releasing its resources afterwards.
 */
package com.fennevik.scriptrunner

import io.reactivex.Single

interface ScriptExecutor {

    fun perform(): Single<ScriptExecutionResult>

    fun clean()

}
