package com.raldenia.plus

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Reads the fields of Xtream guide entries (get_short_epg, get_simple_data_table). */
object EpgParser {
    private val base64 = Regex("[A-Za-z0-9+/]+={0,2}")

    /**
     * Xtream sends titles and descriptions base64-encoded. Text that is not base64 of readable
     * UTF-8 is returned as it came.
     */
    fun text(s: String): String {
        val raw = s.trim()
        if (raw.isEmpty() || raw.length % 4 != 0 || !base64.matches(raw)) return s
        return try {
            val decoded = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(Base64.decode(raw, Base64.DEFAULT)))
                .toString()
            if (decoded.any { it < ' ' && it != '\n' && it != '\r' && it != '\t' }) s else decoded
        } catch (_: Exception) {
            s
        }
    }

    /** Start in epoch ms: start_timestamp (epoch seconds), else the "start" date-time; 0 if none. */
    fun start(raw: Map<String, String>, timezone: String): Long = time(raw, "start_timestamp", timezone, "start")

    /** End in epoch ms: stop_timestamp (epoch seconds), else the "end" or "stop" date-time; 0 if none. */
    fun end(raw: Map<String, String>, timezone: String): Long = time(raw, "stop_timestamp", timezone, "end", "stop")

    /**
     * Date-time strings ("yyyy-MM-dd HH:mm:ss") are read in the server's timezone; a blank or
     * unknown zone id means the device's zone.
     */
    private fun time(raw: Map<String, String>, epochKey: String, timezone: String, vararg keys: String): Long {
        raw[epochKey]?.trim()?.toLongOrNull()?.takeIf { it > 0L }?.let { return it * 1000L }
        val id = timezone.trim()
        val zone = TimeZone.getTimeZone(id).takeIf { id.isNotEmpty() && it.id == id } ?: TimeZone.getDefault()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = zone; isLenient = false }
        for (key in keys) {
            val value = raw[key]?.trim().orEmpty()
            if (value.isEmpty()) continue
            runCatching { format.parse(value)?.time }.getOrNull()?.let { return it }
        }
        return 0L
    }
}
