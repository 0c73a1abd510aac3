package com.raldenia.plus

import android.util.Xml
import java.io.BufferedInputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

/** Downloads an XMLTV guide (plain or gzip) and keeps the programmes of the asked channels. */
object XmlTvClient {
    /**
     * Returns, per requested channel id, its programmes that end after now - 6 h and start before
     * now + 24 h, sorted by start. A programme without a stop time gets end 0.
     */
    suspend fun load(source: String, ids: Set<String>, now: Long): Map<String, List<EpgItem>> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(source).header("User-Agent", "RaldeNiaPlus/1.0.0").get().build()
        Http.client.newBuilder().readTimeout(90, TimeUnit.SECONDS).build().newCall(request).execute().use { res ->
            if (!res.isSuccessful) error("HTTP " + res.code)
            val input = BufferedInputStream(res.body?.byteStream() ?: return@use emptyMap<String, List<EpgItem>>())
            // Gzip is told by its magic bytes, whatever the name or the content type says.
            input.mark(2)
            val gzip = input.read() == 0x1f && input.read() == 0x8b
            input.reset()
            parse(if (gzip) GZIPInputStream(input) else input, ids, now)
        }
    }

    internal fun parse(input: InputStream, ids: Set<String>, now: Long): Map<String, List<EpgItem>> {
        val from = now - 6 * 3_600_000L
        val until = now + 24 * 3_600_000L
        val out = HashMap<String, MutableList<EpgItem>>()
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        var channel: String? = null
        var start = 0L
        var stop = 0L
        var title = ""
        var desc = ""
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "programme" -> {
                        channel = parser.getAttributeValue(null, "channel")?.trim()?.takeIf { it in ids }
                        start = time(parser.getAttributeValue(null, "start"))
                        stop = time(parser.getAttributeValue(null, "stop"))
                        title = ""
                        desc = ""
                    }
                    // The first title and description of a programme win over translations.
                    "title" -> if (channel != null && title.isEmpty()) title = parser.nextText().trim()
                    "desc" -> if (channel != null && desc.isEmpty()) desc = parser.nextText().trim()
                }
            } else if (event == XmlPullParser.END_TAG && parser.name == "programme") {
                val end = if (stop > start) stop else 0L
                val id = channel
                if (id != null && title.isNotEmpty() && start > 0L && start < until && maxOf(end, start) > from) {
                    out.getOrPut(id) { mutableListOf() }.add(EpgItem(title, desc, start, end))
                }
                channel = null
            }
            event = parser.next()
        }
        return out.mapValues { (_, items) -> items.sortedBy { it.startMs } }
    }

    /** "20260101120000 +0000" in epoch ms; no offset means UTC; unreadable gives 0. */
    private fun time(value: String?): Long {
        val m = Regex("^(\\d{14})\\s*([+-]\\d{4})?").find(value?.trim().orEmpty()) ?: return 0L
        val format = SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US).apply { isLenient = false }
        return runCatching { format.parse(m.groupValues[1] + m.groupValues[2].ifEmpty { "+0000" })?.time }.getOrNull() ?: 0L
    }
}
