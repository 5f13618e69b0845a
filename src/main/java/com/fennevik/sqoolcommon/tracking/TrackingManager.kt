/*
 * Holds global tracking values with visitors, and fans each event out to a fixed list of trackers.
 * Like TrackingEvent, it forwards every TrackingContext operation to a private
 * TrackingContextImpl. Visitors passed to the constructor are registered before any snapshot is
 * taken.
 */
package com.fennevik.sqoolcommon.tracking

class TrackingManager( private val trackers: List<TrackingEvent.Tracker>,
                       visitors: List<TrackingContext.Visitor>) : TrackingContext {

    private val delegate: TrackingContextImpl
    init {
        delegate = TrackingContextImpl()
        // Registration order here is the order in which get() later runs these visitors.
        for (visitor in visitors) {
            addVisitor(visitor)
        }
    }
    /**
     * Builds one snapshot of the global values, with visitors applied, and hands that same map to
     * each tracker in list order. The event's own values are not merged in; trackers receive the
     * event separately.
     */
    fun sendEvent(event: TrackingEvent) {
        val context = get()
        for (tracker in trackers) {
            tracker.sendEvent(event, context)
        }
    }

    override fun addVisitor(visitor: TrackingContext.Visitor) {
        delegate.addVisitor(visitor)
    }

    override fun clear() {
        delegate.clear()
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // Copies only the global values and visitors into a TrackingContextImpl; the trackers are
        // not part of the copy.
        return delegate.clone()
    }

    override operator fun contains(name: String): Boolean {
        return delegate.contains(name)
    }

    override operator fun get(name: String): Any {
        return delegate[name]
    }

    override fun get(): HashMap<String, Any> {
        return delegate.get()
    }

    /**
     * The same type rule holds: other must be a TrackingContextImpl.
     */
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
}
