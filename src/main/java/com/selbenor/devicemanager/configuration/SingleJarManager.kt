package com.selbenor.devicemanager.configuration

/**
 * Keeps one payload as a verified signed directory.
 */
class SingleJarManager {

    enum class State { EMPTY, TODO, DOWNLOADING, DOWNLOADED, OK, ERROR }

    enum class Error { NONE, SIGNATURE, FORMAT, OTHER }

    data class Status(val state: State = State.EMPTY, val error: Error = Error.NONE) {
        val hasError: Boolean get() = state == State.ERROR || error != Error.NONE
        /** Neither under way nor waiting: a download or a check has nothing left to do. */
        val stable: Boolean get() = state != State.TODO && state != State.DOWNLOADING && state != State.DOWNLOADED
        fun isOk() = state == State.OK
    }
}
