package com.raldenia.plus

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

private fun JsonElement.asJsonObjectOrNull(): JsonObject? = if (isJsonObject) asJsonObject else null

private fun JsonObject.backdropOrNull(): String? {
    val paths = get("backdrop_path") as? JsonArray ?: return null
    // Returns the first non-blank string entry and skips non-strings. Returns null when the field
    // is absent, not an array, or has no usable entry.
    return paths.firstNotNullOfOrNull { it.takeIf { p -> p.isJsonPrimitive && p.asJsonPrimitive.isString }?.asString?.takeIf { s -> s.isNotBlank() } }
}
private fun JsonObject.obj(name: String): JsonObject? = try { (get(name) as? JsonObject) } catch (_: Throwable) { null }
/**
 * A missing or JSON-null field gives "", and so does an object or array whose asString throws.
 */
private fun JsonObject.str(name: String): String = try { get(name)?.takeIf { !it.isJsonNull }?.asString ?: "" } catch (_: Throwable) { "" }
/**
 * Absent and unparsable values both become 0, so 0 cannot be told apart from missing.
 */
private fun JsonObject.int(name: String): Int = str(name).toIntOrNull() ?: 0
private fun JsonObject.long(name: String): Long = str(name).toLongOrNull() ?: 0
private fun JsonObject.double(name: String): Double = str(name).toDoubleOrNull() ?: 0.0
