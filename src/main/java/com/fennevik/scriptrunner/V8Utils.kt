/*
 * Kotlin extension helpers that connect a J2V8 runtime to JVM code. They build JS arrays, objects
 * and Dates, register Kotlin lambdas as methods that scripts can call, turn values into JSON text
 * for Gson, and inject Java objects and classes through V8JavaAdapter. Temporary handles are
 * wrapped in use, which calls release() in a finally block. Arrays from arrayOf are not released
 * there; they are registered with the runtime instead.
 */
package com.fennevik.scriptrunner

import com.eclipsesource.v8.JavaCallback
import com.eclipsesource.v8.JavaVoidCallback
import com.eclipsesource.v8.Releasable
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8Value
import com.google.gson.Gson
import com.fennevik.common.utils.ShellCommandResult
import com.fennevik.common.utils.tryOrNull
import io.alicorn.v8.V8JavaAdapter
import org.threeten.bp.Instant
import java.lang.reflect.Type

// The array is registered with the runtime so it is released together with it
@Suppress("NOTHING_TO_INLINE")
inline fun V8.arrayOf(vararg items: Any?): V8Array =
    V8Array(this).apply {
        items.forEach { push(it) }
        this@arrayOf.registerResource(this)
    }

/**
 * These allow destructuring such as val (a, b, c) = array, reading indices 0, 1 and 2.
 */
inline operator fun V8Array.component1(): Any? = get(0)
inline operator fun V8Array.component2(): Any? = get(1)
inline operator fun V8Array.component3(): Any? = get(2)

inline fun ShellCommandResult.v8Object(v8: V8): V8Object =
    V8Object(v8).apply {
        add("exitCode", exitCode)
        add("out", out)
        add("err", err)
    }

/**
 * The order is err, exitCode, out, and a null stream is pushed as JS undefined rather than null.
 */
inline fun ShellCommandResult.v8Array(runtime: V8): V8Array =
    runtime.arrayOf(err ?: V8.getUndefined(), exitCode, out ?: V8.getUndefined())

/**
 * Calls the script object's callback function with (actionType, id, error); on a null receiver run
 * is skipped, so the result is null.
 */
inline fun V8Object?.finished(actionType: String, id: String, error: String?) = tryOrNull {
    this?.run {
        executeFunction("callback", runtime.arrayOf(actionType, id, error))
    }
}

inline fun V8Object.register(name: String, crossinline method: (V8Object, V8Array) -> Any?): V8Object =
    registerJavaMethod(JavaCallback { receiver, parameters -> method(receiver, parameters) }, name)

inline fun V8Object.registerVoid(name: String, crossinline method: (V8Object, V8Array) -> Unit): V8Object =
    registerJavaMethod(JavaVoidCallback { receiver, parameters -> method(receiver, parameters) }, name)

inline fun V8.register(name: String, crossinline method: (V8Object, V8Array) -> Any?): V8Object =
    registerJavaMethod(JavaCallback { receiver, parameters -> method(receiver, parameters) }, name)

inline fun V8.registerVoid(name: String, crossinline method: (V8Object, V8Array) -> Unit) =
    registerJavaMethod(JavaVoidCallback { receiver, parameters -> method(receiver, parameters) }, name)

/**
 * Pushes this value into a temporary array and passes it to JSON.stringify; both the JSON object
 * and the array are released before returning.
 */
inline val V8Value.jsonString: String get() = runtime.getObject("JSON").use { json ->
    V8Array(runtime).use { array ->
        array.push(this)
        json.executeStringFunction("stringify", array)
    }
}

inline fun <T> Gson.fromV8Value(value: V8Value, type: Type): T = fromJson<T>(value.jsonString, type)

inline fun <reified T : Any> Gson.fromV8Value(value: V8Value): T = fromJson(value.jsonString, T::class.java)

inline fun V8.date(instant: Instant): V8Object = date(instant.toEpochMilli())

// Builds a JS Date through the script-side __ctor_runner helper
inline fun V8.date(instant: Long): V8Object =
    getObject("Date").use { date ->
        V8Array(runtime).use { array ->
            array.push(date)
            array.push(instant)
            // The helper receives the Date constructor and the epoch milliseconds, so 0 gives
            // 1970-01-01T00:00:00Z.
            runtime.executeObjectFunction("__ctor_runner", array)
        }
    }

inline fun V8.fromJSON(jsonString: String): V8Value? = getObject("JSON").use { json ->
        V8Array(runtime).use { array ->
            array.push(jsonString)
            // JSON.parse of a primitive such as "3" returns no V8Value, so the safe cast yields
            // null.
            json.executeFunction("parse", array) as? V8Value
        }
    }

inline fun V8Object.injectObject(name: String, obj: Any): String = V8JavaAdapter.injectObject(name, obj, this)

fun <T> V8Object.injectClass(clazz: Class<T>, name: String? = null) {
    // Without a name the class's simple name is used, so Foo::class.java is exposed as Foo.
    V8JavaAdapter.injectClass(name ?: clazz.simpleName, clazz, this)
}

/**
 * J2V8 4.x, the release served for the JVM, frees a handle with release(); these give it the
 * closing calls that the code makes.
 */
inline fun <T : Releasable, R> T.use(block: (T) -> R): R = try {
    block(this)
} finally {
    release()
}

/**
 * Lets any Releasable be freed through a close() call by delegating to release().
 */
fun Releasable.close() = release()
