/*
 * Declares a keyed store of device facts that is also a command handler. Reads go through typed
 * getters, the all collection or the get operator. Writes go through an Editor from edit(), whose
 * calls return an Editor so they can be chained before commit(). Facts are also exposed singly on
 * an RxJava subject and as string-keyed maps on a coroutine shared flow.
 */
package com.selbenor.devicemanager.facts

import com.google.gson.JsonElement
import com.fennevik.sqoolcommon.status.CommandHandler
import io.reactivex.subjects.Subject
import kotlinx.coroutines.flow.MutableSharedFlow
import org.threeten.bp.Instant

interface DeviceFacts: CommandHandler {
    @Suppress("PropertyName")
    val factsSubject: Subject<DeviceFact<*>>
    val factsFlow: MutableSharedFlow<Map<String, DeviceFact<*>>>

    fun edit(): Editor
    fun getNumber(key: String): Number?
    fun getJson(key: String): JsonElement?
    fun getString(key: String): String?
    fun getBoolean(key: String): Boolean?
    fun getDate(key: String): Instant?
    val all: Collection<DeviceFact<*>>
    fun isNull(key: String): Boolean
    /**
     * Being an operator, it lets callers write facts[key].
     */
    operator fun get(key: String): DeviceFact<*>?
    fun contains(key: String): Boolean

    interface Editor {
        fun putNull(key: String): Editor
        fun putNumber(key: String, value: Number): Editor
        fun putJson(key: String, value: JsonElement): Editor
        fun putString(key: String, value: String): Editor
        fun putBoolean(key: String, value: Boolean): Editor
        fun putDate(key: String, value: Instant): Editor
        fun put(fact: DeviceFact<*>): Editor
        fun remove(key: String): Editor
        fun clear(): Editor
        fun commit()
    }

}
