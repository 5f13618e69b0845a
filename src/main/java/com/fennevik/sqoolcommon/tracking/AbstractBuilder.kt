/*
 * Holds one TrackingEvent created at construction and lets subclasses fill it through chained
 * calls. Each setter writes into that event and returns getThis(), so a chain keeps the concrete
 * subclass type B.
 */
package com.fennevik.sqoolcommon.tracking

abstract class AbstractBuilder<B : AbstractBuilder<B>> internal constructor(type: TrackingEvent.Type, name: String) {
    private val event = TrackingEvent(type, name)

    /**
     * Returns the same event instance on every call, so setters called after build still change
     * it.
     */
    fun build(): TrackingEvent {
        return event
    }

    abstract fun getThis(): B

    operator fun set(name: String, value: Any): B {
        event[name] = value
        return getThis()
    }

    fun setAll(all: Map<String, Any>): B {
        event.setAll(all)
        return getThis()
    }

    fun visitor(visitor: TrackingContext.Visitor): B {
        event.addVisitor(visitor)
        return getThis()
    }

    fun merge(context: TrackingContext): B {
        event.merge(context)
        return getThis()
    }


}
