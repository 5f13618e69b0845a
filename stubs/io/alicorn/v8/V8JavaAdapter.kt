/*
 * Stand-in for io.alicorn.v8.V8JavaAdapter, which no registry serves: it hands Java objects and
 * classes to scripts over J2V8's own API, with the two calls that the app makes. A Java object
 * becomes a JS object whose functions call its public methods (the overload is chosen by the
 * number and kinds of the arguments); a class becomes a constructor function, with its public
 * static methods and constants on it. Numbers, strings, booleans and null cross as themselves;
 * any other value crosses as such a wrapper, and a wrapper handed back to Java is its object again.
 */
package io.alicorn.v8

import com.eclipsesource.v8.JavaCallback
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Object
import java.lang.reflect.Executable
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.WeakHashMap

object V8JavaAdapter {

    private const val ID = "__javaObjectId"

    /** The Java objects that each runtime's wrappers stand for, by id. */
    private val objects = WeakHashMap<V8, MutableList<Any>>()

    fun injectObject(name: String, obj: Any, v8Object: V8Object): String {
        wrap(v8Object.runtime, obj).also {
            v8Object.add(name, it)
            it.release()
        }
        return name
    }

    fun injectClass(name: String, clazz: Class<*>, v8Object: V8Object) {
        val runtime = v8Object.runtime
        v8Object.registerJavaMethod(JavaCallback { _, args ->
            val values = args.values(runtime)
            val constructor = clazz.constructors.firstOrNull { accepts(it, values) }
                ?: throw IllegalArgumentException("No constructor of ${clazz.name} for $values")
            wrap(runtime, constructor.newInstance(*convert(constructor, values)))
        }, name)
        val function = v8Object.getObject(name)
        clazz.methods.filter { Modifier.isStatic(it.modifiers) }.map { it.name }.distinct().forEach { method ->
            function.registerJavaMethod(JavaCallback { _, args -> call(runtime, clazz, null, method, args) }, method)
        }
        clazz.fields.filter { Modifier.isStatic(it.modifiers) && Modifier.isFinal(it.modifiers) }.forEach { field ->
            when (val value = field.get(null)) {
                is Int -> function.add(field.name, value)
                is Long -> function.add(field.name, value.toDouble())
                is Boolean -> function.add(field.name, value)
                is String -> function.add(field.name, value)
            }
        }
        function.release()
    }

    private fun wrap(runtime: V8, obj: Any): V8Object {
        val known = objects.getOrPut(runtime) { mutableListOf() }
        known += obj
        return V8Object(runtime).apply {
            add(ID, known.size - 1)
            obj.javaClass.methods.filter { !Modifier.isStatic(it.modifiers) }.map { it.name }.distinct().forEach { method ->
                registerJavaMethod(JavaCallback { _, args -> call(runtime, obj.javaClass, obj, method, args) }, method)
            }
        }
    }

    private fun call(runtime: V8, clazz: Class<*>, receiver: Any?, name: String, args: V8Array): Any? {
        val values = args.values(runtime)
        val method: Method = clazz.methods.firstOrNull {
            it.name == name && Modifier.isStatic(it.modifiers) == (receiver == null) && accepts(it, values)
        } ?: throw IllegalArgumentException("No method $name of ${clazz.name} for $values")
        return when (val result = method.invoke(receiver, *convert(method, values))) {
            null -> V8.getUndefined()
            is Int, is Double, is Boolean, is String -> result
            is Number -> result.toDouble()
            else -> wrap(runtime, result)
        }
    }

    private fun V8Array.values(runtime: V8): List<Any?> = (0 until length()).map { index ->
        when (val value = get(index)) {
            is V8Object -> if (value.isUndefined) null else {
                val id = if (value.contains(ID)) value.getInteger(ID) else -1
                value.release()
                objects[runtime]?.getOrNull(id) ?: throw IllegalArgumentException("Only Java objects cross to Java")
            }
            else -> value
        }
    }

    private fun accepts(executable: Executable, values: List<Any?>) =
        executable.parameterCount == values.size &&
            executable.parameterTypes.zip(values).all { (type, value) -> convert(type, value) !== NO }

    private fun convert(executable: Executable, values: List<Any?>): Array<Any?> =
        executable.parameterTypes.zip(values).map { (type, value) -> convert(type, value) }.toTypedArray()

    private val NO = Any()

    private fun convert(type: Class<*>, value: Any?): Any? = when {
        value == null -> if (type.isPrimitive) NO else null
        value is Number && (type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType) -> value.toInt()
        value is Number && (type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType) -> value.toLong()
        value is Number && (type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType) -> value.toDouble()
        value is Number && (type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType) -> value.toFloat()
        value is Boolean && (type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType) -> value
        type.isInstance(value) -> value
        else -> NO
    }
}
