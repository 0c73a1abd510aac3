/*
 * Collects external subtitle tracks from JSON metadata objects. read passes each object's
 * "subtitles" and "subtitle_tracks" values to readAdd. readAdd recursively walks arrays,
 * language-keyed objects and single entries, appending entries that have a resolvable URL and a
 * known format. The combined list keeps only the first entry per URL.
 */
package com.raldenia.plus

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object SubtitleMetadata {
    fun read(base: String, vararg metadata: JsonObject?): List<ExternalSubtitle> {
        val result = mutableListOf<ExternalSubtitle>()
        metadata.forEach { source ->
            listOf("subtitles", "subtitle_tracks").forEach { key -> readAdd(result, base, source?.get(key)) }
        }
        return result.distinctBy { it.url }
    }

    // Reads the given keys in order and stops at the first non-blank primitive value.
    private fun JsonObject.str(vararg names: String) = names.fold("") { found, name ->
        found.ifBlank { runCatching { get(name)?.takeIf { it.isJsonPrimitive }?.asString }.getOrNull().orEmpty() }
    }

    private fun readAdd(result: MutableList<ExternalSubtitle>, base: String, value: JsonElement?, languageHint: String = "") {
        // Null entries are skipped, and once 24 tracks are collected, every further call returns
        // at once at any recursion depth.
        if (value == null || value.isJsonNull || result.size >= 24) return
        if (value.isJsonArray) {
            // Array elements inherit the language hint from an enclosing language key.
            value.asJsonArray.forEach { readAdd(result, base, it, languageHint) }
            return
        }
        val item = value.takeIf { it.isJsonObject }?.asJsonObject
        val rawUrl = if (item != null) {
            item.str("url", "src", "file")
        } else {
            value.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString.orEmpty()
        }
        if (rawUrl.isBlank()) {
            // Objects keyed by language code hold one subtitle entry per language.
            item?.entrySet()?.forEach { (key, child) ->
                if (key.matches(Regex("[a-zA-Z]{2,3}(?:[-_][a-zA-Z]{2,4})?"))) {
                    // The key, for example "pt-BR" or "en", becomes the fallback language for that
                    // child.
                    readAdd(result, base, child, key)
                }
            }
            return
        }
        // Absolute URLs are kept as they are, relative ones like "subs/a.vtt" are resolved against
        // base, and unparseable ones are dropped.
        val url = rawUrl.toHttpUrlOrNull() ?: base.toHttpUrlOrNull()?.resolve(rawUrl) ?: return
        val declaredMime = item?.str("mime_type", "mimeType", "type").orEmpty()
        val extension = url.pathSegments.lastOrNull()?.substringAfterLast('.', "").orEmpty()
        // A declared type such as "text/vtt; charset=utf-8" maps to "text/vtt"; without one the
        // file extension decides, and unknown formats are dropped.
        val mime = when ((declaredMime.substringBefore(';').trim().lowercase(Locale.ROOT))
            .ifBlank { extension.lowercase(Locale.ROOT) }) {
            "text/vtt", "vtt" -> "text/vtt"
            "application/ttml+xml", "dfxp", "ttml" -> "application/ttml+xml"
            "application/x-subrip", "srt", "text/srt", "application/srt" -> "application/x-subrip"
            "text/x-ssa", "text/x-ass", "ssa", "ass" -> "text/x-ssa"
            else -> return
        }
        val language = item?.str("language", "lang", "srclang").orEmpty().ifBlank { languageHint }
            .replace('_', '-')
        // Labels are cut to 80 characters.
        val label = item?.str("label", "name").orEmpty().take(80)
        result.add(ExternalSubtitle(url.toString(), mime, language, label))
    }
}
