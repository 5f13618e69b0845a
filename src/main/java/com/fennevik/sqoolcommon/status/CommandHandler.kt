package com.fennevik.sqoolcommon.status

import io.reactivex.Maybe

/**
 * handleCommand may return null instead of a Maybe.
 */
interface CommandHandler {
    val command: String
    fun handleCommand(command: Command): Maybe<*>?
}
