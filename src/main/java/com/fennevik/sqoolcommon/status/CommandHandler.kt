/*
 * Dispatches a Command to the handler keyed by its category, pairing the emitted result or error
 * text with the command.
 */
package com.fennevik.sqoolcommon.status

import io.reactivex.Maybe

interface CommandHandler {
    val command: String
    fun handleCommand(command: Command): Maybe<*>?
}

/**
 * A missing handler, or a handler returning a null Maybe, falls back to an "Unknown category"
 * reply.
 */
fun Map<String, CommandHandler>.execute(command: Command): Maybe<Pair<Command, Any>> {
    return this[command.category]?.run {
        this.handleCommand(command)
    }?.map {
        Pair(command, it)
    }?.onErrorReturn {
        Pair(command, "Error while processing command: " + it.javaClass.name + "\n " + it.message)
    } ?: Maybe.just(Pair(command, "Unknown category " + command.category))
}
