package com.fennevik.common.log

/**
 * A named happening sent to analytics, with its attributes.
 */
class Event(val name: String) {
    val stringAttributes = LinkedHashMap<String, String>()
    val numberAttributes = LinkedHashMap<String, Number>()

    fun attribute(key: String, value: String) {
        stringAttributes[key] = value
    }

    override fun toString() = "$name $stringAttributes $numberAttributes"
}

interface EventLogger {
    fun logEvent(event: Event)
}

/**
 * Sees each event that the app's EventLogger sends.
 */
interface EventVisitor {
    fun visitEvent(event: Event)
}

fun EventLogger.logEvent(name: String, vararg attributes: Pair<String, String>) =
    logEvent(Event(name).apply { attributes.forEach { (key, value) -> attribute(key, value) } })
