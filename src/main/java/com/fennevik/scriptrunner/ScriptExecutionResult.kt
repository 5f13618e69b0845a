/*
 * Mutable record of one script run. It is built from a ScriptContext, and its state is read
 * through the state extension.
 */
package com.fennevik.scriptrunner

import com.google.gson.JsonObject

import org.threeten.bp.Instant

data class ScriptExecutionResult(
        val id: Int,
        val name: String?,
        val options: JsonObject?,
        val trigger: String?,
        val description: String?
) {
    /**
     * Only the primary-constructor fields take part in equals, hashCode and copy. These run fields
     * and the log do not.
     */
    var checkResult: Boolean = false
    var result: Any? = null
    var exceptionResult = false
    var performResult: Boolean? = null
    /**
     * Captured when the object is created, so it marks when the result was built.
     */
    val startTime: Instant = Instant.now()
    /**
     * Stays null while running; state reports RUNNING until this is set.
     */
    var endTime: Instant? = null
    val log: MutableList<String> = mutableListOf()

    /**
     * Carries over identification and metadata only; baseDirectory and mainSource are not kept.
     */
    constructor(sc: ScriptContext) : this(sc.id, sc.name, sc.options, sc.trigger, sc.description)
}
