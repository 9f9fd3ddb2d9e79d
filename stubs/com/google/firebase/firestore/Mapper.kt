// Stand-in for Cloud Firestore's value mapping (not served here): FieldValue sentinels, the
// @DocumentId/@ServerTimestamp annotations, and model <-> field map conversion by reflection.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServerTimestamp

/** Write-time operations on a field; resolved against the field's current value on write. */
abstract class FieldValue private constructor() {
    internal abstract fun resolve(current: Any?): Any?

    companion object {
        @JvmStatic
        fun increment(l: Long): FieldValue = object : FieldValue() {
            override fun resolve(current: Any?): Any = when (current) {
                is Long -> current + l
                is Double -> current + l
                else -> l
            }
        }

        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = object : FieldValue() {
            val items = elements.map { Mapper.encode(it) }
            override fun resolve(current: Any?): Any {
                val out = (current as? List<*>).orEmpty().toMutableList()
                items.forEach { if (it !in out) out += it }
                return out
            }
        }

        @JvmStatic
        fun serverTimestamp(): FieldValue = object : FieldValue() {
            // Uses the device clock when the write is resolved, unlike Firestore, which uses the
            // server's commit time.
            override fun resolve(current: Any?) = Timestamp.now()
        }
    }
}

internal object Mapper {
    /** Stored form: Long/Double numbers, enum names, maps for objects and lists for lists. */
    fun encode(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Timestamp, is FieldValue -> value
        is Double -> value
        is Float -> value.toDouble()
        is Number -> value.toLong()
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.associate { it.key.toString() to encode(it.value) }
        is Iterable<*> -> value.map { encode(it) }
        else -> fields(value.javaClass).filter { !it.isAnnotationPresent(DocumentId::class.java) }.associate { f ->
            val v = f.get(value)
            f.name to if (v == null && f.isAnnotationPresent(ServerTimestamp::class.java)) Timestamp.now() else encode(v)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun encodeMap(value: Any): Map<String, Any?> = encode(value) as Map<String, Any?>

    fun merge(old: Map<String, Any?>?, data: Map<String, Any?>): Map<String, Any?> {
        val out = LinkedHashMap(old.orEmpty())
        data.forEach { (k, v) -> out[k] = if (v is FieldValue) v.resolve(old?.get(k)) else v }
        return out
    }

    /** Query order: nulls first, numbers by value, other values by their Comparable order. */
    @Suppress("UNCHECKED_CAST")
    fun compare(a: Any?, b: Any?): Int = when {
        a == null -> if (b == null) 0 else -1
        b == null -> 1
        // Values of different non-number types fall through to the Comparable cast below and
        // throw, unlike Firestore, which orders mixed types by a fixed ranking of types.
        a is Number && b is Number -> if (a is Long && b is Long) a.compareTo(b) else a.toDouble().compareTo(b.toDouble())
        else -> (a as Comparable<Any>).compareTo(b)
    }

    fun <T> toObject(data: Map<String, Any?>, id: String?, type: Class<T>): T {
        val obj = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for (f in fields(type)) {
            val v = when {
                f.isAnnotationPresent(DocumentId::class.java) -> id
                f.name in data -> decode(data[f.name], f.genericType)
                else -> continue
            }
            if (v != null || !f.type.isPrimitive) f.set(obj, v)
        }
        return obj
    }

    private fun decode(value: Any?, type: Type): Any? {
        val c = when (type) {
            is Class<*> -> type
            is ParameterizedType -> type.rawType as Class<*>
            is WildcardType -> return decode(value, type.upperBounds[0])
            else -> Any::class.java
        }
        val boxed = c.kotlin.javaObjectType
        return when {
            value == null -> null
            boxed == Int::class.javaObjectType -> (value as Number).toInt()
            boxed == Long::class.javaObjectType -> (value as Number).toLong()
            boxed == Double::class.javaObjectType -> (value as Number).toDouble()
            boxed == Float::class.javaObjectType -> (value as Number).toFloat()
            c.isEnum -> c.enumConstants!!.first { (it as Enum<*>).name == value }
            List::class.java.isAssignableFrom(c) -> {
                val element = (type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
                (value as List<*>).map { decode(it, element) }
            }
            value is Map<*, *> && !c.isAssignableFrom(Map::class.java) ->
                @Suppress("UNCHECKED_CAST") toObject(value as Map<String, Any?>, null, c)
            else -> value
        }
    }

    /**
     * Only fields declared on the class itself are used, including private ones, but never getters
     * or superclass fields, unlike Firestore's mapper, which works through public getters, setters
     * and fields, including inherited ones.
     */
    private fun fields(type: Class<*>): List<Field> = type.declaredFields
        .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
}
