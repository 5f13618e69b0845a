/*
 * Pairs a named configuration unit's payload status with its script execution state, and derives
 * one summary state from both. Both inputs are mutable, so the state is recomputed on every read.
 */
package com.selbenor.devicemanager.utils

import com.selbenor.devicemanager.configuration.PayloadStatus
import com.fennevik.scriptrunner.ScriptState

data class ConfigurationUnitStatus (
    val name: String,
    val description: String?,
    var payloadStatus: PayloadStatus,
    var executionState: ScriptState
) {
    enum class State {
        NEW,
        DOWNLOADING,
        RUNNING,
        DONE,
        ERROR,
    }

    /**
     * Checks run in priority order, and the first match wins. For example, a FAILED script with an
     * ok payload is ERROR, and a RUNNING script outranks an unstable payload.
     */
    val state: State get() = if (
        executionState == ScriptState.FAILED ||
        payloadStatus.status.hasError
    ) {
        State.ERROR
    } else if (
        payloadStatus.status.isOk() &&
        executionState.isDone()
    ) {
        State.DONE
    } else if (executionState == ScriptState.RUNNING) {
        State.RUNNING
    } else if (
        !payloadStatus.status.stable
    ) {
        State.DOWNLOADING
    } else {
        State.NEW
    }
}
