/*
 * Display snapshot of a result. The state is computed once at construction and does not track
 * later changes.
 */
package com.fennevik.scriptrunner

data class ScriptStatus(
        val id: Int,
        val name: String,
        val state: ScriptState,
        val prettyName: String
) {
    constructor(executionResult: ScriptExecutionResult)
            : this(executionResult.id,
            executionResult.name ?: "?",
            executionResult.state,
            executionResult.description?.takeIf { it.isNotBlank() } ?: executionResult.name ?: "?")

    val onGoing: Boolean
        get() = this.state == ScriptState.RUNNING
}
