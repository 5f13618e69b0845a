/*
 * Lifecycle states of a script run; FAILED does not count as done.
 */
package com.fennevik.scriptrunner

enum class ScriptState {
    NOT_STARTED,
    RUNNING,
    SKIPPED,
    FAILED,
    OK;

    fun isDone(): Boolean = this == SKIPPED || this == OK
}
