/*
 * Builds EVENT-type tracking events and adds shortcuts that store category, label, value and
 * action under fixed event_* keys. Each shortcut goes through the inherited indexed set and
 * returns this builder for chaining.
 */
package com.fennevik.sqoolcommon.tracking

class EventBuilder internal constructor(action: String) : AbstractBuilder<EventBuilder>(TrackingEvent.Type.EVENT, action) {

    override fun getThis(): EventBuilder {
        return this
    }
    companion object {
        const val ACTION = "event_action"
        const val CATEGORY = "event_category"
        const val LABEL = "event_label"
        const val VALUE = "event_value"
    }

    fun category(category: String): EventBuilder {
        this[CATEGORY] = category
        return getThis()
    }

    fun label(label: String): EventBuilder {
        this[LABEL] = label
        return getThis()
    }

    fun value(value: Long): EventBuilder {
        this[VALUE] = value
        return getThis()
    }

    /**
     * The constructor's action becomes only the event name; this stores a separate event_action
     * entry among the values.
     */
    fun action(action: String): EventBuilder {
        this[ACTION] = action
        return getThis()
    }
}
