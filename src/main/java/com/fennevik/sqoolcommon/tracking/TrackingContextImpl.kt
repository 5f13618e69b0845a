/*
 * Keeps tracking values in a map and builds snapshots by copying that map and running the visitors
 * over the copy. Single and bulk setters all go through set(name, value), and unsetters go through
 * unset. Merging copies values, provider names and visitors from another instance of this same
 * class. Clone is built on that merge.
 */
package com.fennevik.sqoolcommon.tracking

class TrackingContextImpl : TrackingContext {

    /**
     * Stored values. Snapshots are copied from this map, so visitors never change it directly.
     */
    private val values = HashMap<String, Any>()
    /**
     * Names marked as coming from a provider; set and unset drop a name from here, and merge may
     * add names from the other context.
     */
    private val providerNames = HashSet<String>()
    /**
     * Insertion-ordered, so visitors run in the order they were added; adding the same visitor
     * twice keeps one entry.
     */
    private val visitors = LinkedHashSet<TrackingContext.Visitor>()


    // Missing names yield an empty string instead of null
    override operator fun get(name: String): Any {
        // Returning "" means a missing name cannot be told apart from a stored empty string; use
        // contains for that.
        val value = values[name]
        return value ?: ""

    }

    override operator fun contains(name: String): Boolean {
        return values.containsKey(name)
    }

    /**
     * Visitors edit the fresh copy, so their additions appear in this result only. For example,
     * values {a=1} and a visitor adding b=2 give {a=1, b=2}, while values keeps only a.
     */
    override fun get(): HashMap<String, Any> {
        val map = HashMap(values)
        for (visitor in visitors) {
            visitor.visit(map)
        }
        return map
    }

    /**
     * A plain set replaces any provider-marked entry of the same name with an ordinary value.
     */
    override operator fun set(name: String, value: Any) {
        providerNames.remove(name)
        values.put(name, value)
    }


    override fun unset(name: String) {
        values.remove(name)
        providerNames.remove(name)
    }

    /**
     * Each entry goes through set, so every key also loses its provider mark.
     */
    override fun setAll(all: Map<String, Any>) {
        if (!all.isEmpty()) {
            for ((key, value) in all) {
                set(key, value)
            }
        }
    }

    override fun unsetAll(names: Set<String>) {
        if (!names.isEmpty()) {
            for (name in names) {
                unset(name)
            }
        }
    }

    override fun addVisitor(visitor: TrackingContext.Visitor) {
        visitors.add(visitor)
    }

    override fun removeVisitor(visitor: TrackingContext.Visitor) {
        visitors.remove(visitor)
    }

    override fun clear() {
        values.clear()
        providerNames.clear()
        visitors.clear()
    }

    /**
     * other must itself be a TrackingContextImpl. A TrackingEvent or TrackingManager wrapping one
     * is rejected with this exception.
     */
    override fun merge(other: TrackingContext) {
        if (other !is TrackingContextImpl) {
            throw IllegalArgumentException("The tracking context to merge is not of the right type")
        }
        // On a shared key, the other context's value wins.
        values.putAll(other.values)
        for (name in providerNames) {
            if (other.values.containsKey(name) && !other.providerNames.contains(name)) {
                providerNames.remove(name)
            }
        }
        providerNames.addAll(other.providerNames)
        // Visitor objects are shared with other, not copied; a visitor already present is not
        // added twice.
        visitors.addAll(other.visitors)
    }


    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // A new context gets collections of its own, which the merge fills with this one's.
        val context = TrackingContextImpl()
        // Values and visitors are the same objects as in this context. Only the maps and sets
        // holding them are new.
        context.merge(this)
        return context
    }

    /**
     * Takes alternating name/value pairs: set("screen", "home", "step", 2) stores screen=home and
     * step=2. An odd count throws before anything is written.
     */
    override fun set(vararg items: Any) {
        if (items.size == 0) {
            return
        }
        if (items.size % 2 != 0) {
            throw IllegalArgumentException("Argument count should be even")
        }
        var i = 0
        while (i < items.size) {
            // A non-string name throws only when reached. set("a", 1, 3, "x") stores a=1 and then
            // throws at index 2.
            val name = items[i] as? String
                    ?: throw IllegalArgumentException("Names should be strings")
            set(name, items[i + 1])
            i += 2
        }
    }


}
