/*
 * Names one tracking event by type and name and carries its own values. It forwards every
 * TrackingContext operation to a private TrackingContextImpl. The map property adds the type and
 * name under reserved keys, and fromMap rebuilds an event from such a map. Builders are created
 * through the Type enum or the companion.
 */
package com.fennevik.sqoolcommon.tracking

class TrackingEvent(val type : Type, val name : String) : TrackingContext {

    enum class Type {
        SCREEN, CLICK, EVENT;

        /**
         * Lets a caller write Type.CLICK.builder("buy") instead of passing the type separately.
         */
        fun builder(name: String): Builder {
            return TrackingEvent.builder(this, name)
        }
    }

    /**
     * Receiver of events, given both the event and the global values of the sender, which
     * TrackingManager supplies as a snapshot.
     */
    interface Tracker {

        fun sendEvent(event: TrackingEvent, globalElements: Map<String, Any>)
    }


    private val delegate = TrackingContextImpl()

    /**
     * The reserved keys are written after the visitors run, so they override any value of the same
     * name. For example, type CLICK and name "buy" with values {x=1} give {x=1,
     * __event_type=CLICK, __event_name=buy}.
     */
    val map : HashMap<String, Any>
        get() {
            val map = get()
            map.put(TYPE_KEY, type.toString())
            map.put(NAME_KEY, name)
            return map
        }

    override fun addVisitor(visitor: TrackingContext.Visitor) {
        delegate.addVisitor(visitor)
    }

    override fun clear() {
        delegate.clear()
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // Returns a TrackingContextImpl copy of the values and visitors, not a TrackingEvent, so
        // type and name are not carried over.
        return delegate.clone()
    }

    override operator fun contains(name: String): Boolean {
        return delegate.contains(name)
    }

    /**
     * A missing name yields "", as the delegate does.
     */
    override operator fun get(name: String): Any {
        return delegate[name]
    }

    override fun get(): HashMap<String, Any> {
        return delegate.get()
    }

    override fun merge(other: TrackingContext) {
        delegate.merge(other)
    }

    override fun removeVisitor(visitor: TrackingContext.Visitor) {
        delegate.removeVisitor(visitor)
    }

    override operator fun set(name: String, value: Any) {
        delegate.set(name, value)
    }

    override fun set(vararg items: Any) {
        delegate.set(*items)
    }

    override fun setAll(all: Map<String, Any>) {
        delegate.setAll(all)
    }

    override fun unset(name: String) {
        delegate.unset(name)
    }

    override fun unsetAll(names: Set<String>) {
        delegate.unsetAll(names)
    }

    companion object {
        const val TYPE_KEY = "__event_type"
        const val NAME_KEY = "__event_name"

        /**
         * Removes the two reserved keys from the caller's map, so that map is changed.
         * {__event_type=CLICK, __event_name=buy, x=1} gives a CLICK event "buy" with x=1, leaving
         * {x=1} behind. A missing key fails the cast instead of returning null. An unknown type
         * name makes valueOf throw.
         */
        fun fromMap(map: MutableMap<String, Any>): TrackingEvent? {
            val name = map.remove(NAME_KEY) as String
            val type = map.remove(TYPE_KEY) as String

            // Null is returned only when a reserved key holds an empty string.
            if (name.length <= 0 || type.length <= 0) {
                return null
            }

            val event = TrackingEvent(Type.valueOf(type), name)
            event.setAll(map)

            return event
        }

        fun builder(type: Type, name: String): Builder {
            return Builder(type, name)
        }

        fun eventBuilder(action: String): EventBuilder {
            return EventBuilder(action)
        }
    }
}
