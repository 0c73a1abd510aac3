/*
 * Builds and enriches the playable catalog for a configured server. A link is either recognised as
 * an Xtream panel account and loaded through XtreamCatalogLoader, or downloaded and parsed as an
 * M3U playlist, and optional extra channels are placed in front. Detail calls then fetch series
 * episodes, movie metadata and programme guides from the panel's player_api.php, trying a direct
 * request first and PanelClient.proxy with the device identity second. Movie details, short guides
 * and XMLTV guides are kept in three expiring in-memory maps; writers snapshot cacheGeneration
 * before their network work, so a call to invalidateCaches made meanwhile stops the stale result
 * from being stored.
 */
package com.raldenia.plus

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Returns the element as an object only when it is one, so callers can skip arrays, primitives and
 * JSON null without Gson throwing.
 */
internal fun JsonElement.asJsonObjectOrNull(): JsonObject? = if (isJsonObject) asJsonObject else null

/**
 * Reads backdrop_path only when it is a JSON array and yields its first non-blank string entry; a
 * plain string, an empty array or an array of nulls all give null.
 */
internal fun JsonObject.backdropOrNull(): String? {
    val paths = get("backdrop_path") as? JsonArray ?: return null
    return paths.firstNotNullOfOrNull { it.takeIf { p -> p.isJsonPrimitive && p.asJsonPrimitive.isString }?.asString?.takeIf { s -> s.isNotBlank() } }
}
/**
 * A value of another JSON type gives null instead of a cast failure.
 */
internal fun JsonObject.obj(name: String): JsonObject? = try { get(name) as? JsonObject } catch (_: Throwable) { null }
/**
 * Never throws: a missing key or JSON null gives an empty string, and an object or array value,
 * whose asString throws, is caught and also becomes empty. The numeric readers below build on
 * this, so a number sent as the text "12" parses the same as 12, and anything unparsable becomes
 * 0.
 */
internal fun JsonObject.str(name: String): String = try { get(name)?.takeIf { !it.isJsonNull }?.asString ?: "" } catch (_: Throwable) { "" }
internal fun JsonObject.int(name: String): Int = str(name).toIntOrNull() ?: 0
internal fun JsonObject.long(name: String): Long = str(name).toLongOrNull() ?: 0
internal fun JsonObject.double(name: String): Double = str(name).toDoubleOrNull() ?: 0.0

class CatalogRepository(private val identity: DeviceIdentity.Identity) {
    /**
     * Goes through text, so it inherits the direct-then-proxy fallback; a malformed body surfaces
     * as a Gson parse exception to the caller.
     */
    internal suspend fun json(url: String, timeoutSeconds: Long = 60): JsonElement =
        JsonParser.parseString(text(url, timeoutSeconds))

    /**
     * Private shorthands for the extension helpers, with the same empty-string and zero defaults.
     */
    private fun str(o: JsonObject, name: String): String = o.str(name)
    private fun obj(o: JsonObject, name: String): JsonObject? = o.obj(name)
    private fun int(o: JsonObject, name: String): Int = o.int(name)
    private fun double(o: JsonObject, name: String): Double = o.double(name)
    private fun backdropOrNull(o: JsonObject): String? = o.backdropOrNull()

    /**
     * Short guide results keyed by server link, channel, limit and XMLTV flag.
     */
    private val epgCache = ConcurrentHashMap<String, EpgCache>()
    /**
     * Movie detail results keyed by server link and item id.
     */
    private val vodCache = ConcurrentHashMap<String, VodCache>()
    /**
     * Parsed XMLTV guides keyed by server link and guide source, each mapping an epg id to its
     * programmes.
     */
    private val guideCache = ConcurrentHashMap<String, GuideCache>()
    /**
     * Serialises XMLTV downloads so concurrent guide lookups wait for one download of a source
     * instead of each fetching it.
     */
    private val guideMutex = Mutex()
    /**
     * Bumped by invalidateCaches; writers compare it with the value they read before their request
     * and skip storing when it changed.
     */
    private val cacheGeneration = AtomicLong()

    /**
     * Incrementing before clearing means a writer that checks the generation after this point will
     * not re-store a result fetched before the invalidation.
     */
    fun invalidateCaches() {
        cacheGeneration.incrementAndGet()
        epgCache.clear()
        vodCache.clear()
        guideCache.clear()
    }

    /**
     * When both routes fail, the proxy's message is preferred, then the direct one, then a fixed
     * fallback text, wrapped in IllegalStateException. Cancellation is rethrown from both branches
     * so a cancelled coroutine is not turned into a network error; the coroutine cancellation type
     * is this same JVM class.
     */
    private suspend fun text(url: String, timeoutSeconds: Long = 60): String =
        try {
            Http.getText(url, timeoutSeconds)
        } catch (direct: Throwable) {
            if (direct is CancellationException) throw direct
            try {
                PanelClient.proxy(url, identity)
            } catch (proxied: Throwable) {
                if (proxied is CancellationException) throw proxied
                throw IllegalStateException(proxied.message ?: direct.message ?: "Falha de rede")
            }
        }

    /**
     * Recognises two Xtream link shapes and returns null for anything else, which makes load treat
     * the link as an M3U playlist. The base keeps a port only when it differs from the scheme
     * default, because HttpUrl always reports a port.
     */
    fun analyze(link: String): XtreamAccount? {
        val u = link.trim().toHttpUrlOrNull() ?: return null
        val user = u.queryParameter("username")
        val pass = u.queryParameter("password")
        if (u.encodedPath.contains("get.php", true) && !user.isNullOrBlank() && !pass.isNullOrBlank()) {
            return XtreamAccount("${u.scheme}://${u.host}${if ((u.scheme == "http" && u.port == 80) || (u.scheme == "https" && u.port == 443)) "" else ":${u.port}"}", user, pass, link)
        }
        val seg = u.pathSegments.filter { it.isNotBlank() }
        if (seg.size == 2 && !seg[1].contains('.')) {
            return XtreamAccount("${u.scheme}://${u.host}${if ((u.scheme == "http" && u.port == 80) || (u.scheme == "https" && u.port == 443)) "" else ":${u.port}"}", seg[0], seg[1], link)
        }
        return null
    }

    /**
     * When extras are given they become a leading live category with id "extra", and any existing
     * entries with that category id are filtered out first so the extras appear once. Extra items
     * get ids extra_0, extra_1 and so on, which epg recognises and skips; a blank name becomes
     * "Canal n" counted from 1, so the first unnamed extra is Canal 1.
     */
    suspend fun load(
        server: ServerList,
        extras: List<ExtraChannel>,
        extrasName: String = "✳ PEDIDOS",
        strictRefresh: Boolean = false,
    ): Catalog {
        val xt = analyze(server.link)
        // coroutineScope gives the Xtream loader a scope for its child requests and returns only
        // after all of them have finished or one has failed.
        val base = if (xt != null) coroutineScope { XtreamCatalogLoader(xt, this@CatalogRepository, server, strictRefresh).load(this) } else loadM3u(server)
        if (extras.isEmpty()) return base
        val cat = Category("extra", extrasName)
        val extraItems = extras.mapIndexed { i, e -> MediaItem("extra_$i", e.nome.ifBlank { "Canal ${i + 1}" }, e.logo, "extra", MediaKind.EXTRA, e.link) }
        return base.copy(
            liveCategories = listOf(cat) + base.liveCategories.filterNot { it.id == "extra" },
            liveItems = extraItems + base.liveItems.filterNot { it.categoryId == "extra" },
        )
    }

    /**
     * Each #EXTINF line stores name, group-title, tvg-logo and tvg-id as pending, and the next
     * non-blank line that is not a # directive is taken as its URL and consumes the pending entry.
     * URL lines with no pending #EXTINF are skipped.
     */
    private suspend fun loadM3u(server: ServerList): Catalog {
        // Uses a 120-second timeout, twice the default used by text.
        val raw = text(server.link, 120)
        // Rejects bodies without any #EXTINF marker, matched case-insensitively, before parsing.
        if (!raw.contains("#EXTINF", true)) throw IllegalStateException("Link não devolveu uma lista M3U válida")
        // Group name to category id for each kind, in first-seen order.
        val lc = LinkedHashMap<String, String>()
        val vc = LinkedHashMap<String, String>()
        val sc = LinkedHashMap<String, String>()
        val live = mutableListOf<MediaItem>()
        val vod = mutableListOf<MediaItem>()
        // Episode items grouped by series base name; seriesMeta holds the parsed season and
        // episode for ids whose names matched SxxEyy.
        val seriesGroups = LinkedHashMap<String, MutableList<MediaItem>>()
        val seriesMeta = LinkedHashMap<String, Pair<Int, Int>>()
        // seq counts only consumed URL lines, so ids m1, m2 and so on follow playlist order across
        // all kinds.
        var seq = 0
        var pending: Triple<String, String, Pair<String, String>>? = null
        // Blank group titles share one fallback category; getOrPut computes size+1 before
        // inserting, so the third new group gets id "3".
        fun catId(map: LinkedHashMap<String, String>, name: String) = map.getOrPut(name.ifBlank { "Sem categoria" }) { (map.size + 1).toString() }
        // Reads a quoted key="value" attribute case-insensitively; a missing or unquoted attribute
        // gives an empty string.
        fun attr(line: String, k: String) = Regex("$k=\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(line)?.groupValues?.getOrNull(1) ?: ""
        for (rawLine in raw.lineSequence()) {
            val line = rawLine.trim()
            if (line.startsWith("#EXTINF", true)) {
                // The display name is everything after the first comma; without a comma it is
                // empty.
                val name = line.substringAfter(',', "").trim()
                pending = Triple(name, attr(line, "group-title"), Pair(attr(line, "tvg-logo"), attr(line, "tvg-id")))
            } else if (line.isNotBlank() && !line.startsWith("#") && pending != null) {
                seq++
                val (name, group, meta) = pending
                val (logo, epgId) = meta
                // Kind comes from the URL alone: /series/ wins, then /movie/ or a video file
                // extension (optionally followed by a query) marks VOD, and everything else is
                // live.
                val kind =
                    when {
                        line.contains("/series/", true) -> MediaKind.SERIES
                        line.contains("/movie/", true) || line.contains(Regex("\\.(mp4|mkv|avi|mov)(\\?|$)", RegexOption.IGNORE_CASE)) -> MediaKind.VOD
                        else -> MediaKind.LIVE
                    }
                when (kind) {
                    MediaKind.LIVE -> live += MediaItem("m$seq", name, logo, catId(lc, group), MediaKind.LIVE, line, epgId = epgId)
                    MediaKind.VOD -> vod += MediaItem("m$seq", name, logo, catId(vc, group), MediaKind.VOD, line)
                    MediaKind.SERIES -> {
                        // Splits names like "Show S02E05" into base "Show", season 2 and episode
                        // 5; a name without that pattern becomes its own series under the whole
                        // name.
                        val m = Regex("^(.*?)\\s*S(\\d{1,2})\\s*E(\\d{1,3})", RegexOption.IGNORE_CASE).find(name)
                        val base = m?.groupValues?.getOrNull(1)?.trim().orEmpty().ifBlank { name }
                        val cid = catId(sc, group)
                        seriesGroups.getOrPut(base) { mutableListOf() }.add(MediaItem("m$seq", name, logo, cid, MediaKind.EPISODE, line))
                        if (m != null) {
                            seriesMeta["m$seq"] = (m.groupValues[2].toIntOrNull() ?: 1) to (m.groupValues[3].toIntOrNull() ?: 1)
                        }
                    }
                    else -> Unit
                }
                pending = null
            }
        }
        val episodes = mutableMapOf<String, List<Episode>>()
        // Grouping is by base name alone, so same-named series in different groups merge; each
        // series id is "series_" plus the name's hashCode and takes logo and category from its
        // first episode.
        val series =
            seriesGroups.map { (name, eps) ->
                val id = "series_${name.hashCode()}"
                // Episodes without parsed numbers default to season 1 and their 1-based position
                // in the group, so an unnumbered third entry becomes season 1 episode 3.
                episodes[id] = eps.mapIndexed { i, e -> seriesMeta[e.id].let { v -> Episode(e.id, v?.first ?: 1, v?.second ?: i + 1, e.name, image = e.logo, url = e.url) } }
                MediaItem(id, name, eps.firstOrNull()?.logo.orEmpty(), eps.firstOrNull()?.categoryId.orEmpty(), MediaKind.SERIES)
            }
        // The catalog has no Xtream account; series episodes travel in the episodes map and guide
        // URLs are taken from the playlist text by GuideSources.
        return Catalog(
            server,
            null,
            lc.map { Category(it.value, cleanCategory(it.key)) },
            live,
            vc.map { Category(it.value, cleanCategory(it.key)) },
            vod,
            sc.map { Category(it.value, cleanCategory(it.key)) },
            series,
            episodes,
            epgUrls = GuideSources.fromM3u(raw, server.link)
        )
    }

    /**
     * M3U catalogs return the episodes captured at load time, grouped by season and sorted by
     * number. Xtream catalogs request get_series_info with 8-second direct and 12-second proxied
     * timeouts; a failure, an unparsable or non-object body, or no usable episodes falls back to
     * scanning the account's playlist link.
     */
    suspend fun seriesInfo(catalog: Catalog, item: MediaItem): SeriesInfo {
        val account = catalog.xtream ?: return SeriesInfo(item.plot, catalog.m3uSeriesEpisodes[item.id].orEmpty().groupBy { it.season }.mapValues { entry -> entry.value.sortedBy { it.number } })
        val url = "${account.base}/player_api.php?username=${enc(account.user)}&password=${enc(account.pass)}&action=get_series_info&series_id=${enc(item.id)}"
        val raw =
            try {
                Http.getText(url, 8)
            } catch (direct: Throwable) {
                if (direct is CancellationException) throw direct
                try {
                    PanelClient.proxy(url, identity, 12)
                } catch (proxied: Throwable) {
                    if (proxied is CancellationException) throw proxied
                    ""
                }
            }
        val parsed = runCatching { if (raw.isBlank()) null else JsonParser.parseString(raw) }.getOrNull()
        if (parsed == null || !parsed.isJsonObject) return seriesInfoFromM3uFallback(catalog, item)
        val root = parsed.asJsonObject
        val info = obj(root, "info")
        val seasons = linkedMapOf<Int, MutableList<Episode>>()

        // Season comes from season, season_number, info.season, then the container's hint, then 1;
        // number from episode_num, episode, episode_number, then the positional fallback, then 1.
        // Zero or missing values are passed over because int returns 0 for both.
        fun addEpisode(el: JsonElement, seasonHint: Int? = null, fallbackNumber: Int = 0) {
            val o = el.asJsonObjectOrNull() ?: return
            val ei = obj(o, "info")
            val season = (
                int(o, "season")?.takeIf { it > 0 }
                    ?: int(o, "season_number")?.takeIf { it > 0 }
                    ?: ei?.let { int(it, "season") }?.takeIf { it > 0 }
                    ?: seasonHint
                    ?: 1
                ).coerceAtLeast(1)
            val number = (
                int(o, "episode_num")?.takeIf { it > 0 }
                    ?: int(o, "episode")?.takeIf { it > 0 }
                    ?: int(o, "episode_number")?.takeIf { it > 0 }
                    ?: fallbackNumber.takeIf { it > 0 }
                    ?: 1
                ).coerceAtLeast(1)
            // Entries without any id are dropped; the id feeds the dedup key and the built Xtream
            // playback URL.
            val id = str(o, "id")?.takeIf { it.isNotBlank() } ?: str(o, "stream_id")?.takeIf { it.isNotBlank() } ?: str(o, "episode_id").orEmpty()
            if (id.isBlank()) return
            // The container extension comes from the entry or its info object and is normalized,
            // so ".MKV" becomes mkv.
            val ext = container(str(o, "container_extension")?.takeIf { it.isNotBlank() } ?: ei?.let { str(it, "container_extension").orEmpty() }.orEmpty())
            val title = str(o, "title")?.takeIf { it.isNotBlank() } ?: str(o, "name")?.takeIf { it.isNotBlank() } ?: "Episódio $number"
            val ePlot = ei?.let { str(it, "plot") }?.takeIf { it.isNotBlank() }
                ?: ei?.let { str(it, "description") }?.takeIf { it.isNotBlank() }
                ?: str(o, "plot")
            val eImg = ei?.let { str(it, "movie_image") }?.takeIf { it.isNotBlank() }
                ?: ei?.let { str(it, "cover_big") }?.takeIf { it.isNotBlank() }
                ?: ei?.let { str(it, "cover") }?.takeIf { it.isNotBlank() }
                ?: str(o, "movie_image")
            val dur =
                ei?.let { str(it, "duration") }?.takeIf { it.isNotBlank() }
                    ?: str(o, "duration")
            // direct_source goes through streamUrl, so an absent or "null" value leaves the URL
            // empty and episodeSources then offers only the built Xtream path.
            seasons.getOrPut(season) { mutableListOf() }.add(
                Episode(
                    id,
                    season,
                    number,
                    title,
                    ext,
                    eImg,
                    ePlot,
                    dur,
                    streamUrl(
                        str(o, "direct_source")?.takeIf { it.isNotBlank() }
                            ?: ei?.let { str(it, "direct_source").orEmpty() }.orEmpty(),
                        account.base
                    ),
                    SubtitleMetadata.read(account.base, o, ei)
                )
            )
        }

        val episodes = root.get("episodes")
        if (episodes != null && !episodes.isJsonNull) {
            when {
                // Object keyed by season: each value is an episode array, a single episode
                // recognised by an id key, or an object whose values are episodes or episode
                // arrays.
                episodes.isJsonObject ->
                    episodes.asJsonObject.entrySet().forEach { (seasonKey, value) ->
                        val seasonHint = seasonKey.toIntOrNull()
                        when {
                            value.isJsonArray ->
                                value.asJsonArray.forEachIndexed { index, episode ->
                                    addEpisode(episode, seasonHint, index + 1)
                                }

                            value.isJsonObject -> {
                                val eo = value.asJsonObject
                                val direct = eo.has("id") || eo.has("stream_id") || eo.has("episode_id")
                                if (direct) {
                                    addEpisode(eo, seasonHint, 1)
                                } else {
                                    // Positions in a nested object count entries, so the second
                                    // keyed episode gets fallback number 2.
                                    eo.entrySet().forEachIndexed { index, (_, episode) ->
                                        when {
                                            episode.isJsonArray ->
                                                episode.asJsonArray.forEachIndexed { epIndex, ep ->
                                                    addEpisode(ep, seasonHint, epIndex + 1)
                                                }

                                            else -> addEpisode(episode, seasonHint, index + 1)
                                        }
                                    }
                                }
                            }
                        }
                    }

                // Array form: in an array of arrays the outer index gives the season (index 0 is
                // season 1); a flat array gives no season hint.
                episodes.isJsonArray ->
                    episodes.asJsonArray.forEachIndexed { index, value ->
                        when {
                            value.isJsonArray ->
                                value.asJsonArray.forEachIndexed { episodeIndex, episode ->
                                    addEpisode(episode, index + 1, episodeIndex + 1)
                                }

                            else -> addEpisode(value, null, index + 1)
                        }
                    }
            }
        }

        // Entries sharing id, season and number are kept once, each season is sorted by number
        // then case-insensitive title, and seasons come out ascending, e.g. keys 3 and 1 become 1
        // then 3.
        val byNumber =
            seasons
                .mapValues { entry ->
                    entry.value
                        .distinctBy { "${it.id}|${it.season}|${it.number}" }
                        .sortedWith(compareBy<Episode> { it.number }.thenBy { it.title.lowercase() })
                }.filterValues { it.isNotEmpty() }
                .toSortedMap()

        if (byNumber.isEmpty()) return seriesInfoFromM3uFallback(catalog, item)

        // Series-level plot and trailer replace the catalog item's only when non-blank.
        val plot = info?.let { str(it, "plot") }?.takeIf { it.isNotBlank() } ?: item.plot
        val trailer = info?.let { str(it, "youtube_trailer") }?.takeIf { it.isNotBlank() } ?: item.trailer
        return SeriesInfo(plot, byNumber, trailer)
    }

    /**
     * Re-downloads the account's original link, or the server link, and collects /series/ entries
     * whose SxxEyy name matches this series by a normalized key. A download failure or a body that
     * is not a playlist gives an empty season map with the item's plot.
     */
    private suspend fun seriesInfoFromM3uFallback(catalog: Catalog, item: MediaItem): SeriesInfo {
        val link = catalog.xtream?.original?.takeIf { it.isNotBlank() } ?: catalog.server.link
        if (link.isBlank()) return SeriesInfo(item.plot, emptyMap())

        // Lowercases, removes a four-digit year in parentheses, turns other characters except
        // letters, digits and the listed accented letters into spaces, and collapses spaces, e.g.
        // "The Office (2005)!" becomes "the office".
        fun key(value: String): String =
            value
                .lowercase()
                .replace(Regex("\\(\\d{4}\\)"), " ")
                .replace(Regex("[^a-z0-9áàâãéèêíïóôõöúç]+"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()

        val raw =
            try {
                text(link, 28)
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                return SeriesInfo(item.plot, emptyMap())
            }
        if (!raw.contains("#EXTINF", true)) return SeriesInfo(item.plot, emptyMap())

        val wanted = key(item.name)
        var pendingName = ""
        var pendingLogo = ""
        val episodes = mutableListOf<Episode>()

        for (rawLine in raw.lineSequence()) {
            val line = rawLine.trim()
            if (line.startsWith("#EXTINF", true)) {
                pendingName = line.substringAfter(',', "").trim()
                pendingLogo = Regex("tvg-logo=\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(line)?.groupValues?.getOrNull(1).orEmpty()
            } else if (line.isNotBlank() && !line.startsWith("#") && pendingName.isNotBlank()) {
                if (line.contains("/series/", true)) {
                    val m =
                        Regex("^(.*?)\\s*[Ss](\\d{1,2})\\s*[Ee](\\d{1,3})(?:\\s*[-–:]?\\s*(.*))?$")
                            .find(pendingName)
                    if (m != null) {
                        val found = key(m.groupValues[1].trim())
                        // Either key containing the other also matches, so "office" matches "the
                        // office"; an empty key is contained in every string and therefore matches
                        // every entry.
                        if (found == wanted || found.contains(wanted) || wanted.contains(found)) {
                            val season = m.groupValues[2].toIntOrNull() ?: 1
                            val number = m.groupValues[3].toIntOrNull() ?: 1
                            // Optional text after a dash, en dash or colon following SxxEyy
                            // becomes the title, e.g. "Show S01E02 - Pilot" gives "Pilot".
                            val title = m.groupValues.getOrNull(4).orEmpty().trim().ifBlank { "Episódio $number" }
                            // Id is the last path segment without query and extension, e.g.
                            // .../series/u/p/123.mkv?t=1 gives 123; a URL ending in a slash falls
                            // back to the line's hashCode.
                            val id =
                                line
                                    .substringBefore('?')
                                    .substringAfterLast('/')
                                    .substringBeforeLast('.')
                                    .ifBlank { line.hashCode().toString() }
                            episodes +=
                                Episode(
                                    id = id,
                                    season = season,
                                    number = number,
                                    title = title,
                                    ext = extension(line),
                                    image = pendingLogo,
                                    url = line,
                                )
                        }
                    }
                }
                // The pending name is reset after every URL line, matched or not, so one #EXTINF
                // never applies to a later URL.
                pendingName = ""
                pendingLogo = ""
            }
        }

        // Same dedup key as the API path; seasons come out ascending and episodes sorted by
        // number.
        val seasons =
            episodes
                .distinctBy { "${it.id}|${it.season}|${it.number}" }
                .groupBy { it.season }
                .mapValues { ep -> ep.value.sortedBy { it.number } }
                .toSortedMap()
        return SeriesInfo(item.plot, seasons)
    }

    /**
     * Enriches the item with get_vod_info data, or returns it unchanged for M3U catalogs, when
     * both routes fail, or when the body is not a JSON object. Successful results are cached for
     * ten minutes per server and item.
     */
    suspend fun vodInfo(catalog: Catalog, item: MediaItem): MediaItem {
        val account = catalog.xtream ?: return item
        // Read before the request, so a concurrent invalidateCaches keeps this result out of the
        // cache.
        val generation = cacheGeneration.get()
        val key = "${catalog.server.link}|${item.id}"
        vodCache[key]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.let { return it.item }
        val url = "${account.base}/player_api.php?username=${enc(account.user)}&password=${enc(account.pass)}&action=get_vod_info&vod_id=${enc(item.id)}"
        val raw =
            try {
                Http.getText(url, 8)
            } catch (direct: Throwable) {
                if (direct is CancellationException) throw direct
                try {
                    PanelClient.proxy(url, identity, 8)
                } catch (proxied: Throwable) {
                    if (proxied is CancellationException) throw proxied
                    return item
                }
            }
        return runCatching {
            val o = JsonParser.parseString(raw).asJsonObject
            val info = obj(o, "info") ?: JsonObject()
            val md = obj(o, "movie_data")
            // Each field replaces the catalog value only when the panel's is non-blank, and rating
            // only when above 0; year keeps the first ten characters of releasedate or
            // releaseDate, and movie_data is read before info for container and direct_source.
            item.copy(
                plot = str(info, "plot")?.takeIf { it.isNotBlank() } ?: item.plot,
                genre = str(info, "genre")?.takeIf { it.isNotBlank() } ?: item.genre,
                year = str(info, "releasedate").ifBlank { str(info, "releaseDate") }.take(10).ifBlank { item.year },
                duration = str(info, "duration")?.takeIf { it.isNotBlank() } ?: item.duration,
                rating = double(info, "rating").takeIf { it > 0.0 } ?: item.rating,
                backdrop = backdropOrNull(info) ?: item.backdrop,
                cast = str(info, "cast")?.takeIf { it.isNotBlank() } ?: item.cast,
                director = str(info, "director")?.takeIf { it.isNotBlank() } ?: item.director,
                ext = container((md?.let { str(it, "container_extension") } ?: "").ifBlank { str(info, "container_extension") }).ifBlank { item.ext },
                url = streamUrl((md?.let { str(it, "direct_source") } ?: "").ifBlank { str(info, "direct_source") }, account.base).ifBlank { item.url },
                trailer = str(info, "youtube_trailer")?.takeIf { it.isNotBlank() } ?: item.trailer,
                subtitles = SubtitleMetadata.read(account.base, md, info).ifEmpty { item.subtitles.orEmpty() },
            ).also {
                // Past 256 entries the whole map is dropped rather than single entries evicted.
                if (vodCache.size > 256) vodCache.clear()
                if (generation == cacheGeneration.get()) {
                    vodCache[key] = VodCache(System.currentTimeMillis() + 600_000L, it)
                }
            }
        }.getOrDefault(item)
    }

    /**
     * Returns up to limit programmes, clamped to 1..100, and widens the search only while the
     * current and next programme are not both known: get_short_epg, then get_simple_data_table,
     * then XMLTV sources for the channel's epg id. Results are cached 90 seconds, or 30 when
     * empty.
     */
    suspend fun epg(
        catalog: Catalog,
        channelId: String,
        limit: Int = 6,
        allowXmlTv: Boolean = true,
    ): List<EpgItem> {
        // Extra channels, whose ids start with extra_, have no guide.
        if (channelId.isBlank() || channelId.startsWith("extra_")) return emptyList()
        val account = catalog.xtream
        val generation = cacheGeneration.get()
        val wanted = limit.coerceIn(1, 100)
        val now = System.currentTimeMillis()
        val key = "${catalog.server.link}|$channelId|$wanted|$allowXmlTv"
        epgCache[key]?.takeIf { it.expiresAt > now }?.let { return it.entries }

        val tl = account?.let { "username=${enc(it.user)}&password=${enc(it.pass)}&stream_id=${enc(channelId)}" }

        // Pede a grelha ao Xtream (direto e, se falhar, via painel); só passa à fonte seguinte
        // quando ainda falta o programa atual ou o seguinte.
        suspend fun request(action: String): List<EpgItem> {
            // Without an Xtream account there is nothing to ask, so M3U catalogs depend on XMLTV
            // alone.
            if (tl == null) return emptyList()
            // A small limit still asks for 12 entries, giving more listings to search for the
            // current and next programme.
            val path =
                "${account!!.base}/player_api.php?$tl&action=$action" +
                    if (action == "get_short_epg") "&limit=${maxOf(wanted, 12)}" else ""
            val raw =
                try {
                    Http.getText(path, 5)
                } catch (direct: Throwable) {
                    if (direct is CancellationException) throw direct
                    try {
                        PanelClient.proxy(path, identity, 6)
                    } catch (proxied: Throwable) {
                        if (proxied is CancellationException) throw proxied
                        return emptyList()
                    }
                }
            // The body is either a bare array or an object holding epg_listings; any other shape
            // or a parse error gives an empty list.
            return runCatching {
                val data = JsonParser.parseString(raw)
                val arr =
                    when {
                        data.isJsonArray -> data.asJsonArray
                        data.isJsonObject -> data.asJsonObject.get("epg_listings")?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
                        else -> return emptyList()
                    }
                arr.mapNotNull { el ->
                    val o = el.asJsonObjectOrNull() ?: return@mapNotNull null
                    // All fields are flattened to strings and handed to EpgParser with the
                    // catalog's EPG timezone to derive start and end.
                    val raw = o.entrySet().associate { it.key to str(o, it.key) }
                    val title = EpgParser.text(str(o, "title")).trim()
                    val start = EpgParser.start(raw, catalog.epgTimezone)
                    val end = EpgParser.end(raw, catalog.epgTimezone)
                    // Entries need a title and a positive start; an end not after the start is
                    // stored as 0.
                    if (title.isNotBlank() && start > 0L) {
                        EpgItem(title, EpgParser.text(str(o, "description")), start, if (end > start) end else 0L)
                    } else {
                        null
                    }
                }
            }.getOrDefault(emptyList())
        }

        var merged = request("get_short_epg")
        // An entry with end 0 never counts as current here, so such entries keep the search going.
        val soonAfterStart = merged.any { it.startMs <= now && it.endMs > now }
        val hasUpcoming = merged.any { it.startMs > now }
        if (!(soonAfterStart && hasUpcoming)) merged += request("get_simple_data_table")
        val onTime = merged.any { it.startMs <= now && it.endMs > now }
        val hasNext = merged.any { it.startMs > now }
        if (!(onTime && hasNext)) {
            val epgId = catalog.liveItems.firstOrNull { it.id == channelId }?.epgId.orEmpty().trim()
            if (epgId.isNotBlank()) merged += xmltv(catalog, epgId, now, generation, allowXmlTv)
        }
        // Duplicates across sources share title, start and end and are removed before sorting by
        // start.
        val ordered = merged.distinctBy { Triple(it.title, it.startMs, it.endMs) }.sortedBy { it.startMs }
        // Drops programmes that already ended; an entry with end 0 that started earlier is dropped
        // too, since 0 <= now. If nothing remains, the last wanted entries are returned instead,
        // e.g. the six most recent with limit 6.
        val upcomingOnly = ordered.filterNot { it.endMs <= now && it.startMs < now }
        val result = if (upcomingOnly.isNotEmpty()) upcomingOnly.take(wanted) else ordered.takeLast(wanted)
        // Over 512 entries the whole map is cleared.
        if (epgCache.size > 512) epgCache.clear()
        if (generation == cacheGeneration.get()) {
            epgCache[key] = EpgCache(System.currentTimeMillis() + if (result.isEmpty()) 30_000L else 90_000L, result)
        }
        return result
    }

    /**
     * Walks the catalog's guide sources in order, adding this channel's programmes and returning
     * as soon as a current and an upcoming programme are both known. Without download permission
     * only unexpired cached guides are read.
     */
    private suspend fun xmltv(catalog: Catalog, epgId: String, now: Long, generation: Long, allowDownload: Boolean): List<EpgItem> {
        val merged = mutableListOf<EpgItem>()
        for (source in GuideSources.forCatalog(catalog)) {
            val guideKey = "${catalog.server.link}|$source"
            val entries =
                if (!allowDownload) {
                    guideCache[guideKey]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.entries.orEmpty()
                } else {
                    // Holding the mutex across the check and the download makes concurrent callers
                    // wait and then find the fresh entry instead of downloading the same source
                    // again.
                    guideMutex.withLock {
                        // An invalidation since the caller started returns no entries instead of
                        // downloading for a stale catalog.
                        if (generation != cacheGeneration.get()) return@withLock emptyMap()
                        guideCache[guideKey]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.let { return@withLock it.entries }
                        // The epg ids of every live item are requested, so one download serves
                        // later lookups for any channel from the cache.
                        val ids = catalog.liveItems.mapNotNull { it.epgId?.trim() }.filterTo(mutableSetOf()) { it.isNotBlank() }
                        val loaded =
                            try {
                                XmlTvClient.load(source, ids, now)
                            } catch (error: Exception) {
                                if (error is CancellationException) throw error
                                emptyMap()
                            }
                        if (generation == cacheGeneration.get()) {
                            // At most three guides are kept, the map being cleared before a fourth
                            // is stored; empty results expire after one minute, others after five.
                            if (guideCache.size >= 3) guideCache.clear()
                            guideCache[guideKey] = GuideCache(System.currentTimeMillis() + if (loaded.isEmpty()) 60_000L else 300_000L, loaded)
                        }
                        loaded
                    }
                }
            merged += entries[epgId].orEmpty()
            val hasNow = merged.any { it.startMs <= now && it.endMs > now }
            val hasUpcoming = merged.any { it.startMs > now }
            if (hasNow && hasUpcoming) return merged
        }
        return merged
    }

    /**
     * expiresAt is an epoch-millisecond deadline compared with System.currentTimeMillis().
     */
    private data class EpgCache(val expiresAt: Long, val entries: List<EpgItem>)

    private data class GuideCache(val expiresAt: Long, val entries: Map<String, List<EpgItem>>)

    private data class VodCache(val expiresAt: Long, val item: MediaItem)

    fun liveUrl(catalog: Catalog, item: MediaItem, format: String): String {
        val account = catalog.xtream ?: return when (format.lowercase()) {
            "m3u8" -> item.url.replace(Regex("\\.ts(\\?|$)", RegexOption.IGNORE_CASE), ".m3u8$1")
                .replace(Regex("output=(mpegts|ts)", RegexOption.IGNORE_CASE), "output=m3u8")
            "ts" -> item.url.replace(Regex("\\.m3u8(\\?|$)", RegexOption.IGNORE_CASE), ".ts$1")
                .replace(Regex("output=(hls|m3u8)", RegexOption.IGNORE_CASE), "output=ts")
            else -> item.url
        }
        return "${account.base}/live/${account.user}/${account.pass}/${item.id}.$format"
    }

    /**
     * Movies and episodes share onDemandSources with path segment movie or series, and each source
     * carries the item's subtitles.
     */
    fun vodSources(catalog: Catalog, item: MediaItem): List<PlayerSource> = onDemandSources(
        xtream = catalog.xtream,
        originalUrl = item.url,
        originalExt = item.ext,
        path = "movie",
        id = item.id,
    ).map { it.copy(subtitles = item.subtitles.orEmpty()) }

    fun episodeSources(catalog: Catalog, ep: Episode): List<PlayerSource> = onDemandSources(
        xtream = catalog.xtream,
        originalUrl = ep.url,
        originalExt = ep.ext,
        path = "series",
        id = ep.id,
    ).map { it.copy(subtitles = ep.subtitles.orEmpty()) }

    /**
     * Builds at most two sources, both labelled Principal: the item's own URL resolved by
     * streamUrl and, for Xtream accounts, the built /path/user/pass/id.ext URL. The built
     * extension prefers the stored container, then the original URL's extension, and mp4 only when
     * there is no original URL; when none applies it is skipped. Identical URLs are kept once.
     */
    private fun onDemandSources(
        xtream: XtreamAccount?,
        originalUrl: String,
        originalExt: String,
        path: String,
        id: String,
    ): List<PlayerSource> {
        val sources = mutableListOf<PlayerSource>()
        val original = streamUrl(originalUrl, xtream?.base.orEmpty())
        val originalContainer = container(originalExt)
        if (original.isNotBlank()) {
            val ext = extension(original).ifBlank { originalContainer }
            sources += PlayerSource(original, "Principal", format = ext)
        }
        if (xtream != null && id.isNotBlank()) {
            val ext = originalContainer.ifBlank { extension(original) }.ifBlank { if (original.isBlank()) "mp4" else "" }
            if (ext.isNotBlank()) {
                sources += PlayerSource(
                    "${xtream.base}/$path/${xtream.user}/${xtream.pass}/$id.$ext",
                    "Principal",
                    format = ext,
                )
            }
        }
        return sources.distinctBy { it.url }
    }

    /**
     * Takes the suffix after the last dot of the URL's last path segment and keeps it only if it
     * is a listed media container; URLs HttpUrl cannot parse give an empty string.
     */
    private fun extension(url: String): String =
        container(url.toHttpUrlOrNull()?.pathSegments?.lastOrNull()?.substringAfterLast('.', "").orEmpty())
            .takeIf { it in setOf("mp4", "mkv", "m3u8", "ts", "m2ts", "avi", "mov", "webm", "mpg", "mpeg", "m4v", "mpd", "flv", "wmv", "asf", "3gp", "m4a") }
            .orEmpty()

    internal fun streamUrl(value: String, base: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank() || trimmed == "null") return ""
        return (
            trimmed.toHttpUrlOrNull()
                ?: trimmed.takeIf { it.startsWith('/') }?.let { base.toHttpUrlOrNull()?.resolve(it) }
            )?.toString().orEmpty()
    }

    /**
     * Results that are not 1 to 8 letters or digits become empty, e.g. " .MKV" gives mkv while
     * "mp4?x=1" gives an empty string.
     */
    internal fun container(value: String): String =
        value
            .trim()
            .trimStart('.')
            .lowercase()
            .takeIf { it.matches(Regex("[a-z0-9]{1,8}")) }
            .orEmpty()

    /**
     * Elements that are not objects are skipped; missing ids or names become empty strings.
     */
    internal fun categories(array: JsonArray): List<Category> = array.mapNotNull { el -> el.asJsonObjectOrNull()?.let { Category(str(it, "category_id"), cleanCategory(str(it, "category_name"))) } }

    /**
     * Strips a leading kind word and separator, so "FILMES | Ação" shows as "Ação"; when stripping
     * leaves nothing, the original name is kept.
     */
    private fun cleanCategory(n: String): String =
        n.replace(Regex("^\\s*(canais|filmes|s[ée]ries|series|vod|live|tv)\\s*[|\\-:–—]+\\s*", RegexOption.IGNORE_CASE), "")
            .trim()
            .ifBlank { n }

    /**
     * Form encoding, so a space becomes + and reserved characters are percent-encoded for the
     * query values built above.
     */
    internal fun enc(v: String): String = URLEncoder.encode(v, StandardCharsets.UTF_8.name())
}
