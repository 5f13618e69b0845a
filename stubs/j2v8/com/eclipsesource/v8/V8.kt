/*
 * Stand-in for J2V8 where its native V8 can't be had: J2V8 for the JVM is served for Linux x86-64
 * only, so on other machines (Linux on Arm) the build compiles this instead (the `v8-jvm` profile).
 * It has only the members the app calls, with J2V8's meaning, and hands the JavaScript to GraalJS
 * (a served JavaScript engine for the JVM).
 */
package com.eclipsesource.v8

import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Source
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyExecutable

interface Releasable {
    fun release()
}

fun interface JavaCallback {
    fun invoke(receiver: V8Object, parameters: V8Array): Any?
}

fun interface JavaVoidCallback {
    fun invoke(receiver: V8Object, parameters: V8Array)
}

/** A JavaScript value of a runtime, as J2V8 hands it to Java. */
abstract class V8Value internal constructor(private val owner: V8?) : Releasable {
    open val runtime: V8 get() = owner!!

    /**
     * Frees nothing, so the value stays usable afterwards, unlike J2V8, where a released value
     * throws on further use.
     */
    override fun release() = Unit

    companion object {
        const val NULL = 0
        const val INTEGER = 1
        const val DOUBLE = 2
        const val BOOLEAN = 3
        const val STRING = 4
        const val V8_ARRAY = 5
        const val V8_OBJECT = 6
        const val V8_FUNCTION = 7
        const val BYTE = 9
        const val UNDEFINED = 99
    }
}

open class V8Object internal constructor(owner: V8?, value: Value?) : V8Value(owner) {
    internal lateinit var js: Value

    init {
        value?.let { js = it }
    }

    constructor(v8: V8) : this(v8, v8.eval("({})"))

    open val isUndefined: Boolean get() = false

    fun add(key: String, value: Int): V8Object = put(key, value)
    fun add(key: String, value: Double): V8Object = put(key, value)
    fun add(key: String, value: Boolean): V8Object = put(key, value)
    fun add(key: String, value: String?): V8Object = put(key, value)
    fun add(key: String, value: V8Value?): V8Object = put(key, value)
    fun addNull(key: String): V8Object = put(key, null)

    private fun put(key: String, item: Any?): V8Object = apply { js.putMember(key, runtime.toJs(item)) }

    fun contains(key: String): Boolean = js.hasMember(key)

    fun getObject(key: String): V8Object = runtime.toJava(js.getMember(key)) as V8Object

    fun getInteger(key: String): Int = js.getMember(key).asInt()

    fun registerJavaMethod(callback: JavaCallback, name: String): V8Object = apply {
        js.putMember(name, runtime.function { arguments -> runtime.toJs(callback.invoke(this, runtime.array(arguments))) })
    }

    fun registerJavaMethod(callback: JavaVoidCallback, name: String): V8Object = apply {
        js.putMember(name, runtime.function { arguments -> callback.invoke(this, runtime.array(arguments)); null })
    }

    /** Calls the member function [name] with this object as `this`. */
    open fun executeFunction(name: String, parameters: V8Array?): Any? = runtime.toJava(js.invokeMember(name, *arguments(parameters)))

    internal fun arguments(parameters: V8Array?): Array<Value> =
        parameters?.let { p -> Array(p.length()) { p.js.getArrayElement(it.toLong()) } } ?: emptyArray()

    /**
     * A result of another kind throws ClassCastException here, unlike J2V8, which throws
     * V8ResultUndefined.
     */
    fun executeObjectFunction(name: String, parameters: V8Array?): V8Object = executeFunction(name, parameters) as V8Object
    fun executeStringFunction(name: String, parameters: V8Array?): String = executeFunction(name, parameters) as String
    fun executeBooleanFunction(name: String, parameters: V8Array?): Boolean = executeFunction(name, parameters) as Boolean
    fun executeDoubleFunction(name: String, parameters: V8Array?): Double = (executeFunction(name, parameters) as Number).toDouble()

    override fun equals(other: Any?) = this === other || other is V8Object && !other.isUndefined && !isUndefined && other.js == js
    override fun hashCode() = if (isUndefined) 0 else js.hashCode()
    override fun toString(): String = if (isUndefined) "undefined" else js.toString()

    /** J2V8's undefined: one value, whatever the runtime. */
    internal object Undefined : V8Object(null, null) {
        override val isUndefined = true
    }
}

open class V8Array internal constructor(owner: V8, value: Value) : V8Object(owner, value) {
    constructor(v8: V8) : this(v8, v8.eval("[]"))

    fun length(): Int = js.arraySize.toInt()

    fun push(item: Any?): V8Array = apply { js.setArrayElement(js.arraySize, runtime.toJs(item)) }
    fun push(item: String?): V8Array = push(item as Any?)
    fun push(item: V8Value?): V8Array = push(item as Any?)

    operator fun get(index: Int): Any? = runtime.toJava(js.getArrayElement(index.toLong()))
    fun getType(index: Int): Int = runtime.typeOf(js.getArrayElement(index.toLong()))
    fun getString(index: Int): String = get(index) as String
    fun getInteger(index: Int): Int = js.getArrayElement(index.toLong()).asInt()
    fun getDouble(index: Int): Double = js.getArrayElement(index.toLong()).asDouble()
    fun getByte(index: Int): Byte = js.getArrayElement(index.toLong()).asInt().toByte()
    fun getBoolean(index: Int): Boolean = js.getArrayElement(index.toLong()).asBoolean()
    fun getObject(index: Int): V8Object = get(index) as V8Object
    fun getArray(index: Int): V8Array = get(index) as V8Array
}

class V8Function internal constructor(owner: V8, value: Value) : V8Object(owner, value) {
    /** Calls the function with [receiver] as `this`. */
    fun call(receiver: V8Object?, parameters: V8Array?): Any? = runtime.toJava(js.invokeMember("call", runtime.toJs(receiver), *arguments(parameters)))
}

/** A runtime: its global object, in a GraalJS context of its own. */
class V8 private constructor(private val context: Context) : V8Object(null, null) {
    private val resources = mutableListOf<Releasable>()
    private val undefined: Value = context.eval("js", "undefined")
    private val functionOf: Value = context.eval("js", "(function(f) { return function() { return f(...arguments); }; })")

    init {
        js = context.getBindings("js")
    }

    override val runtime: V8 get() = this

    /** The global object's functions are called as plain functions. */
    override fun executeFunction(name: String, parameters: V8Array?): Any? = toJava(js.getMember(name).execute(*arguments(parameters)))

    internal fun eval(script: String): Value = context.eval("js", script)

    /**
     * The line argument is ignored, unlike J2V8, which counts the script's lines from it in
     * errors; nor is the calling thread checked against the runtime's locker as J2V8 does.
     */
    fun executeScript(script: String, name: String?, line: Int): Any? =
        toJava(context.eval(Source.newBuilder("js", script, name ?: "script.js").buildLiteral()))

    fun registerResource(resource: Releasable) {
        resources.add(resource)
    }

    /**
     * The flag is ignored: no leaked handle is counted or reported, unlike J2V8, which throws when
     * handles remain and the flag is set.
     */
    fun release(reportMemoryLeaks: Boolean) {
        resources.forEach { it.release() }
        context.close()
    }

    override fun release() = release(true)

    /** A JavaScript function calling [body]: unlike a Java object, it takes members of its own, as J2V8's do. */
    internal fun function(body: ProxyExecutable): Value = functionOf.execute(body)

    internal fun array(items: Array<out Value>): V8Array = V8Array(this).apply { items.forEach { push(it) } }

    internal fun toJs(item: Any?): Any? = when (item) {
        is V8Object -> if (item.isUndefined) undefined else item.js
        is Long -> item.toDouble()
        else -> item
    }

    internal fun typeOf(value: Value): Int = when {
        value.isNull -> if (value.toString() == "undefined") UNDEFINED else NULL
        value.isBoolean -> BOOLEAN
        value.isString -> STRING
        value.isNumber -> if (value.fitsInInt()) INTEGER else DOUBLE
        value.hasArrayElements() -> V8_ARRAY
        value.canExecute() -> V8_FUNCTION
        else -> V8_OBJECT
    }

    /** A missing member (null here) is undefined, as in J2V8. */
    internal fun toJava(value: Value?): Any? = if (value == null) Undefined else when (typeOf(value)) {
        UNDEFINED -> Undefined
        NULL -> null
        BOOLEAN -> value.asBoolean()
        STRING -> value.asString()
        INTEGER -> value.asInt()
        DOUBLE -> value.asDouble()
        V8_ARRAY -> V8Array(this, value)
        V8_FUNCTION -> V8Function(this, value)
        else -> if (value.isHostObject) value.asHostObject<Any>() else V8Object(this, value)
    }

    companion object {
        fun createV8Runtime(): V8 = V8(Context.newBuilder("js").allowAllAccess(true)
            .option("engine.WarnInterpreterOnly", "false").build())

        fun getUndefined(): V8Value = Undefined
    }
}
