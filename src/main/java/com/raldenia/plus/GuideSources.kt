/*
 * Works out guide URLs, either from attributes on an M3U header line or from a catalog's settings.
 */
package com.raldenia.plus

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object GuideSources {
    fun fromM3u(raw: String, playlistUrl: String): List<String> {
        // Only the first #EXTM3U line is searched; without one, the header is empty and the result
        // is an empty list.
        val header = raw.lineSequence()
            .firstOrNull { it.trimStart().startsWith("#EXTM3U", ignoreCase = true) }
            .orEmpty()
        // Each attribute may hold a comma-separated list. Absolute entries are kept, others are
        // resolved against the playlist URL, and unparseable ones are dropped; duplicates are then
        // removed and at most three are kept.
        return Regex(
            """(?:x-tvg-url|url-tvg|tvg-url)\s*=\s*["']([^"']+)["']""",
            RegexOption.IGNORE_CASE
        ).findAll(header)
            .flatMap { match -> match.groupValues[1].split(',').asSequence() }
            .mapNotNull { value ->
                val clean = value.trim()
                clean.toHttpUrlOrNull()
                    ?: playlistUrl.toHttpUrlOrNull()?.resolve(clean)
            }
            .map { it.toString() }
            .distinct()
            .take(3)
            .toList()
    }

    fun forCatalog(catalog: Catalog): List<String> {
        // Explicit catalog URLs take priority. Otherwise an Xtream entry yields xmltv.php under
        // its base with username and password query parameters, or nothing if the base does not
        // parse.
        val explicit = catalog.epgUrls.orEmpty()
        if (explicit.isNotEmpty()) return explicit
        val xtream = catalog.xtream ?: return emptyList()
        val url = xtream.base.toHttpUrlOrNull()?.newBuilder()
            ?.addPathSegment("xmltv.php")
            ?.addQueryParameter("username", xtream.user)
            ?.addQueryParameter("password", xtream.pass)
            ?.build()
            ?.toString()
        return listOfNotNull(url)
    }
}
