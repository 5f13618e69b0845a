/*
 * Builds tracking events of type EVENT, named by the action given to the constructor. Each setter
 * stores one value under a fixed key through the base builder's set and returns the same builder,
 * so calls chain.
 */
package com.fennevik.common.android.tracking

import com.fennevik.sqoolcommon.tracking.AbstractBuilder
import com.fennevik.sqoolcommon.tracking.TrackingEvent

class EventBuilder(action: String): AbstractBuilder<EventBuilder>(
        type = TrackingEvent.Type.EVENT,
        name = action
) {
    companion object {
        const val CATEGORY = "event_category"
        const val ACTION = "event_action"
        const val VALUE = "event_value"
        const val LABEL = "event_label"
    }

    fun category(category: String): EventBuilder = apply {
        set(CATEGORY, category)
    }

    fun label(label: String): EventBuilder = apply {
        set(LABEL, label)
    }

    fun value(value: Long): EventBuilder = apply {
        set(VALUE, value)
    }

    fun action(action: String): EventBuilder = apply {
        set(ACTION, action)
    }

    /**
     * Gives the generic base class the concrete type, so its own chained methods also return
     * EventBuilder.
     */
    override fun getThis(): EventBuilder = this
}
