/*
 * Pairs a class with the Gson InstanceCreator that builds it, as a serializable value whose
 * equality and hash use both fields, so two pairs match only when type and creator are both equal.
 */
package com.fennevik.common.utils

import com.google.gson.InstanceCreator
import java.io.Serializable

data class GsonInstanceCreator(val type: Class<*>, val adapter: InstanceCreator<*>) : Serializable {
    override fun toString() = "($type, $adapter)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GsonInstanceCreator) return false
        other as GsonInstanceCreator
        if (type != other.type) return false
        if (adapter != other.adapter) return false
        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + adapter.hashCode()
        return result
    }
}
