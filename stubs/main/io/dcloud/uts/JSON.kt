// Stand-in for the uni-app runtime's JSON (io.dcloud.uts), through Android's org.json.
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object JSON {
    fun stringify(value: Any?): String = when (val json = toJson(value)) {
        is String -> JSONObject.quote(json)
        else -> json.toString()
    }

    /** The object that the text holds, or null when it holds no JSON object. */
    fun parseObject(text: String): UTSJSONObject? = try {
        fromJson(JSONTokener(text).nextValue()) as? UTSJSONObject
    } catch (e: Exception) {
        null
    }

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is String, is Boolean -> value
        is Double, is Float -> (value as Number).toDouble().let { if (it % 1.0 == 0.0 && kotlin.math.abs(it) < 9.0E15) it.toLong() else value }
        is Number -> value
        is UTSJSONObject -> JSONObject().apply { value.toMap().forEach { (k, v) -> put(k, toJson(v)) } }
        is UTSObject -> JSONObject().apply { value.fieldEntries(UTSObject::class.java).forEach { (k, v) -> put(k, toJson(v)) } }
        is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJson(v)) } }
        is Iterable<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
        else -> value.toString()
    }

    private fun fromJson(json: Any?): Any? = when (json) {
        JSONObject.NULL, null -> null
        is JSONObject -> UTSJSONObject().apply { json.keys().forEach { set(it, fromJson(json.get(it))) } }
        is JSONArray -> (0 until json.length()).map { fromJson(json.get(it)) }
        else -> json
    }
}
