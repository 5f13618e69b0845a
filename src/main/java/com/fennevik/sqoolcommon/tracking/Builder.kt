/*
 * Concrete builder whose getThis returns itself, so every chained setter yields a Builder.
 */
package com.fennevik.sqoolcommon.tracking

class Builder(type: TrackingEvent.Type, name: String) : AbstractBuilder<Builder>(type, name) {
    override fun getThis(): Builder {
        return this
    }
}
