/*
 * Turns a device fact into a JavaScript object with timestamp, name and value fields, and picks
 * the value's JS type from the fact's variant; a null fact gives null.
 */
package com.selbenor.devicemanager.j2v8.library

import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import com.selbenor.devicemanager.facts.DeviceFact
import com.fennevik.scriptrunner.date
import com.fennevik.scriptrunner.fromJSON

fun DeviceFact<*>?.v8Object(v8: V8): V8Object? {
    if (this == null) return null
    return V8Object(v8).apply {
        add("timestamp", timestamp?.let { v8.date(it) })
        add("name", name)
        when (this@v8Object) {
            is DeviceFact.boolean -> add("value", value!!)
            is DeviceFact.char -> add("value", value)
            is DeviceFact.number -> {
                // Int values stay integers; any other number is widened to a double, so a Long 5
                // reaches the script as 5.0.
                when(val value = value) {
                    is Int -> add("value", value)
                    else -> add("value", value!!.toDouble())
                }
            }
            is DeviceFact.nil -> addNull("value")
            is DeviceFact.date -> add("value", value.toString())
            is DeviceFact.json -> {
                val json = value.toString()
                add("value", v8.fromJSON(json))
            }
        }
    }
}
