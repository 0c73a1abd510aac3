package com.raldenia.plus

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** How a game row reads: a clean title, the two sides for their badges, and a time or live mark. */
object GamePresentation {
    data class Game(val title: String, val home: String, val away: String, val time: String)

    internal val clock = Regex("\\b([01]?\\d|2[0-3])[:hH]([0-5]\\d)\\b")
    private val sides = Regex("\\s+(?:x|vs\\.?|versus|×)\\s+", RegexOption.IGNORE_CASE)
    // A leading label such as "Futebol:" or "AO VIVO -" names no team.
    private val label = Regex("^.*[:|•]\\s*|^(ao vivo|live)\\s*[-–]?\\s*", RegexOption.IGNORE_CASE)

    fun parse(title: String, startMs: Long, endMs: Long, now: Long): Game {
        val clean = title.replace(clock, " ").replace(Regex("[\\s\\-–|•]+$"), "").replace(Regex("\\s{2,}"), " ").trim()
        val parts = clean.split(sides, limit = 2)
        val home = parts.first().replace(label, "").trim()
        // The away side ends before a bracket or a dash with extra words, e.g. "(Brasileirão)".
        val away = parts.getOrNull(1)?.substringBefore(" (")?.substringBefore(" - ")?.trim().orEmpty()
        val time = when {
            startMs in 1..now && (endMs == 0L || now < endMs) && (endMs > 0L || now - startMs < 2 * 3_600_000L) -> "AO VIVO"
            endMs in 1..now -> "Encerrado"
            startMs > 0L -> SimpleDateFormat("HH:mm", Locale.US).format(Date(startMs))
            else -> ""
        }
        return Game(clean.ifBlank { title.trim() }, home, away, time)
    }
}
