/*
 * Defines a mutable name-to-value store of tracking data. A full snapshot from get() is passed
 * through every registered visitor before it is returned. Contexts can also be merged into one
 * another.
 */
package com.fennevik.sqoolcommon.tracking

interface TrackingContext : Cloneable {

    fun merge(other: TrackingContext)

    operator fun get(name: String): Any?

    fun contains(name: String): Boolean

    fun get(): HashMap<String, Any>

    fun set(vararg items: Any)

    operator fun set(name: String, value: Any)

    fun unset(name: String)

    fun setAll(all: Map<String, Any>)

    fun unsetAll(names: Set<String>)

    fun addVisitor(visitor: Visitor)

    fun removeVisitor(visitor: Visitor)

    fun clear()

    /**
     * Called with each snapshot that get() builds, in the order the visitors were added.
     */
    interface Visitor {
        fun visit(context: Map<String, Any>)
    }
}
