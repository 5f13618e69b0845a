/* Stand-in for J2V8's utilities, with V8.kt beside it (see there). */
package com.eclipsesource.v8.utils

import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Object

/** J2V8 frees the handles made meanwhile; GraalJS's values need no freeing. */
class MemoryManager(@Suppress("UNUSED_PARAMETER") v8: V8) {
    fun release() = Unit
}

object V8ObjectUtils {
    /** The list as a JavaScript array: maps become objects and lists arrays, the rest as it is. */
    @JvmStatic
    fun toV8Array(v8: V8, list: List<*>): V8Array = V8Array(v8).apply { list.forEach { push(toV8(v8, it)) } }

    private fun toV8(v8: V8, item: Any?): Any? = when (item) {
        is List<*> -> toV8Array(v8, item)
        is Map<*, *> -> V8Object(v8).apply {
            item.forEach { (key, value) ->
                when (val converted = toV8(v8, value)) {
                    null -> addNull(key.toString())
                    is Int -> add(key.toString(), converted)
                    is Number -> add(key.toString(), converted.toDouble())
                    is Boolean -> add(key.toString(), converted)
                    is V8Object -> add(key.toString(), converted)
                    else -> add(key.toString(), converted.toString())
                }
            }
        }
        else -> item
    }
}
