/*
 * Splits channel or title names into a normalized base and a quality tag, then ranks those tags
 * from 0 to 4. shortLabel, variants and preferred all build on parse, so the same title in
 * different qualities shares one base. sourceChoices separately groups player sources by label and
 * by URL with the extension stripped.
 */
package com.raldenia.plus

import java.util.Locale
import kotlin.math.abs

object Quality {
    data class Parsed(val base: String, val quality: String)

    /**
     * Matches a quality token that has no letter or digit on either side, optionally followed by
     * superscript or plain digits, such as "FULL HD", "HD²" or "SD 2".
     */
    private val qualityRx = Regex(
        "(?<![A-Z0-9])((?:FULL\\s?HD|FHD|UHD|4K|HD|SD)(?:\\s?[⁰¹²³⁴⁵⁶⁷⁸⁹]+|\\s?\\d+)?)(?![A-Z0-9])",
        RegexOption.IGNORE_CASE
    )

    fun parse(name: String): Parsed {
        val original = name.trim()
        val matches = qualityRx.findAll(original).toList()
        /**
         * The last match wins, so "HD News SD" yields SD; with no match, the quality is "PADRÃO".
         */
        val match = matches.lastOrNull() ?: return Parsed(normalizeBase(original), "PADRÃO")
        val quality = match.value.uppercase(Locale.ROOT).replace(Regex("\\s+"), "")
        val base = normalizeBase(original.removeRange(match.range))
        return Parsed(base, quality.ifBlank { "PADRÃO" })
    }

    /**
     * Collapses whitespace, turns runs of two or more separators into " - " (for example "Foo | |
     * Bar" becomes "FOO - BAR"), then strips separators at either end and uppercases the result.
     */
    private fun normalizeBase(value: String) =
        value
            .replace(Regex("\\s+"), " ")
            .replace(Regex("\\s*[-_|]\\s*[-_|]+\\s*"), " - ")
            .replace(Regex("^\\s*[-_|]+\\s*|\\s*[-_|]+\\s*$"), "")
            .trim()
            .uppercase(Locale.ROOT)

    fun rank(label: String): Int {
        val q = label.uppercase(Locale.ROOT).replace(Regex("\\s+"), "")
        // Branch order matters because "UHD" and "FHD" both contain "HD"; the anchored HD pattern
        // keeps words like "HDR" out of rank 2.
        return when {
            "4K" in q || "UHD" in q -> 4
            "FHD" in q || "FULLHD" in q || "1080" in q -> 3
            q.matches(Regex("^HD(?:[⁰¹²³⁴⁵⁶⁷⁸⁹0-9]+)?$")) || "720" in q -> 2
            "SD" in q || "480" in q || "360" in q -> 1
            else -> 0
        }
    }

    fun shortLabel(name: String): String {
        val q = parse(name).quality
        // Trailing digits are kept, so "FULLHD2" becomes "FHD2" and "UHD1" becomes "4K1".
        val suffix = Regex("[⁰¹²³⁴⁵⁶⁷⁸⁹0-9]+$").find(q)?.value.orEmpty()
        return when (rank(q)) {
            4 -> if (q.startsWith("4K")) q else "4K$suffix"
            3 -> "FHD$suffix"
            2 -> "HD$suffix"
            1 -> "SD$suffix"
            else -> "PADRÃO"
        }
    }

    data class SourceChoice(val label: String, val sourceIndices: List<Int>)

    fun sourceChoices(sources: List<PlayerSource>): List<SourceChoice> {
        val groups = linkedMapOf<String, MutableList<Int>>()
        val labels = linkedMapOf<String, String>()
        sources.forEachIndexed { index, source ->
            val rawLabel = source.label.trim().ifBlank { "Principal" }
            // Labels that only name a container or stream format collapse to "Principal".
            val baseLabel = if (rawLabel.uppercase(Locale.ROOT) in setOf("TS", "HLS", "M3U8", "MP4", "MKV", "AVI", "MOV", "WEBM")) {
                "Principal"
            } else {
                rawLabel
            }
            val endpoint = source.url.substringBefore('?')
                .replace(Regex("\\.(?:ts|m3u8|mp4|mkv|avi|mov|webm)$", RegexOption.IGNORE_CASE), "")
            val query = source.url.substringAfter('?', "")
            // Sources whose URLs differ only by a media extension share a key and merge into one
            // choice.
            val key = "$baseLabel|$endpoint?$query"
            groups.getOrPut(key) { mutableListOf() }.add(index)
            labels[key] = baseLabel
        }
        val counts = linkedMapOf<String, Int>()
        return groups.map { (key, indices) ->
            val baseLabel = labels.getValue(key)
            val count = counts.getOrDefault(baseLabel, 0) + 1
            counts[baseLabel] = count
            SourceChoice(
                label = if (count == 1) baseLabel else "$baseLabel • Fonte $count",
                sourceIndices = indices.toList()
            )
        }
    }

    fun variants(item: MediaItem, items: List<MediaItem>): List<MediaItem> {
        val base = parse(item.name).base
        // If no item matches, for example when item is absent from items, the item alone is
        // returned.
        return items.filter { parse(it.name).base == base }.ifEmpty { listOf(item) }
    }

    fun preferred(item: MediaItem, variants: List<MediaItem>, pref: String): MediaItem {
        if (pref == "lista" || variants.size < 2) return item
        val target = when (pref) { "fhd" -> 3; "sd" -> 1; else -> 2 }
        // Lower is better. For the "hd" target, FHD scores 1.2 and SD scores 1.0, so SD wins. HEVC
        // or H265 names add 0.4.
        fun score(v: MediaItem): Double {
            var value = abs(rank(parse(v.name).quality) - target).toDouble()
            if (rank(parse(v.name).quality) > target) value += .2
            if (v.name.contains("HEVC", true) || v.name.contains("H265", true)) value += .4
            return value
        }
        return variants.minByOrNull(::score) ?: item
    }
}
