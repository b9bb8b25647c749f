// Stand-in for the uni-app runtime's UTS object types (io.dcloud.uts), which no registry serves.
// Written from the plug-in's calls: only the members it uses.
package io.dcloud.uts

import java.lang.reflect.Modifier

/** Marks a field that the UTS compiler never leaves null; a marker only. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class JsonNotNull

/** Base of the plug-in's typed objects; JSON.stringify writes their fields. */
open class UTSObject {
    internal fun fieldEntries(stopAt: Class<*>): List<Pair<String, Any?>> {
        val classes = generateSequence<Class<*>>(javaClass) { it.superclass }.takeWhile { it != stopAt }.toList().asReversed()
        return classes.flatMap { cls ->
            cls.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && !it.name.contains('$') }
                .map { it.isAccessible = true; it.name to it.get(this) }
        }
    }
}

/** A JSON object: keys set at run time, plus the `var` fields of a subclass. */
open class UTSJSONObject : UTSObject() {
    private val entries = LinkedHashMap<String, Any?>()

    operator fun set(key: String, value: Any?) {
        synchronized(entries) { entries[key] = value }
    }

    operator fun get(key: String): Any? = synchronized(entries) { entries[key] } ?: fieldEntries(UTSJSONObject::class.java).firstOrNull { it.first == key }?.second

    fun getString(key: String): String? = get(key) as? String

    fun getBoolean(key: String): Boolean? = get(key) as? Boolean

    fun getNumber(key: String): Number? = get(key) as? Number

    internal fun toMap(): Map<String, Any?> = LinkedHashMap<String, Any?>().apply {
        fieldEntries(UTSJSONObject::class.java).forEach { put(it.first, it.second) }
        synchronized(entries) { putAll(this@UTSJSONObject.entries) }
    }
}

/** An object literal, as the UTS compiler writes `{ key: value }`. */
fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().apply { pairs.forEach { set(it.first, it.second) } }
