/*
 * Builds a Catalog for one Xtream account from a single player_api URL with encoded credentials.
 * All seven requests start in the caller's scope before anything is awaited. The server info is
 * checked first, so a rejected login fails before any mapping. Each live, movie and series array
 * is then mapped to MediaItems. The file also holds arr, a fetch helper that turns failures into
 * an empty array or, when strict, an exception.
 */
package com.raldenia.plus

import com.google.gson.JsonArray
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * strictRefresh is passed to the six category and stream requests but not to the information
 * request.
 */
internal class XtreamCatalogLoader(
    private val account: XtreamAccount,
    private val repository: CatalogRepository,
    private val server: ServerList,
    private val strictRefresh: Boolean
) {
    suspend fun load(coroutineScope: CoroutineScope): Catalog {
        val api = account.base + "/player_api.php?username=" + repository.enc(account.user) + "&password=" + repository.enc(account.pass)
        // Every async is created before the first await, so the requests run concurrently and the
        // wait is set by the slowest one rather than their sum.
        val infoRequest = coroutineScope.async { repository.information(api) }
        val liveCats = coroutineScope.async { repository.liveCategories(api, strictRefresh) }
        val live = coroutineScope.async { repository.liveStreams(api, strictRefresh) }
        val vodCats = coroutineScope.async { repository.vodCategories(api, strictRefresh) }
        val vod = coroutineScope.async { repository.vodStreams(api, strictRefresh) }
        val seriesCats = coroutineScope.async { repository.seriesCategories(api, strictRefresh) }
        val series = coroutineScope.async { repository.seriesStreams(api, strictRefresh) }

        val info = infoRequest.await()
        // Only an explicit auth value of "0" rejects; a missing user_info object or auth field
        // lets loading continue.
        if (info.obj("user_info")?.str("auth") == "0") {
            throw IllegalStateException("Servidor recusou usuário e senha")
        }
        val lc = repository.categories(liveCats.await())
        val vc = repository.categories(vodCats.await())
        val sc = repository.categories(seriesCats.await())
        // Elements that are not JSON objects are dropped instead of failing the whole list.
        val li = live.await().mapNotNull { element ->
            val o = element.asJsonObjectOrNull() ?: return@mapNotNull null
            MediaItem(
                o.str("stream_id"),
                o.str("name"),
                o.str("stream_icon"),
                o.str("category_id"),
                MediaKind.LIVE,
                repository.streamUrl(o.str("direct_source"), account.base),
                epgId = o.str("epg_channel_id")
            )
        }
        val vi = vod.await().mapNotNull { element ->
            val o = element.asJsonObjectOrNull() ?: return@mapNotNull null
            MediaItem(
                o.str("stream_id"),
                o.str("name"),
                o.str("stream_icon"),
                o.str("category_id"),
                MediaKind.VOD,
                repository.streamUrl(o.str("direct_source"), account.base),
                ext = repository.container(o.str("container_extension")),
                plot = o.str("plot").ifBlank { o.str("description") },
                genre = o.str("genre"),
                year = o.str("releaseDate").ifBlank { o.str("releasedate") }.take(10),
                duration = o.str("duration"),
                rating = o.double("rating"),
                backdrop = o.backdropOrNull() ?: o.str("backdrop"),
                cast = o.str("cast"),
                director = o.str("director"),
                trailer = o.str("youtube_trailer"),
                added = o.long("added")
            )
        }
        val si = series.await().mapNotNull { element ->
            val o = element.asJsonObjectOrNull() ?: return@mapNotNull null
            val backdrop = o.backdropOrNull().orEmpty()
            MediaItem(
                o.str("series_id"),
                o.str("name"),
                o.str("cover"),
                o.str("category_id"),
                MediaKind.SERIES,
                plot = o.str("plot"),
                genre = o.str("genre"),
                year = o.str("releaseDate").take(4),
                rating = o.double("rating"),
                backdrop = backdrop,
                trailer = o.str("youtube_trailer"),
                added = o.long("last_modified")
            )
        }
        // Loading fails only when all three lists are empty; one non-empty kind is enough.
        if (li.isEmpty() && vi.isEmpty() && si.isEmpty()) {
            throw IllegalStateException("Servidor não devolveu canais, filmes ou séries")
        }
        // The timezone is read from server_info and becomes empty when that object or field is
        // missing.
        return Catalog(server, account, lc, li, vc, vi, sc, si, epgTimezone = info.obj("server_info")?.str("timezone").orEmpty())
    }
}

// Loads one player_api action as an array; any failure yields an empty array unless strict.
internal suspend fun CatalogRepository.arr(
    api: String,
    name: String,
    strict: Boolean
): JsonArray = runCatching {
    // A response that parses but is not an array counts as incomplete.
    json("$api&action=$name", 60L)
        .takeIf { it.isJsonArray }
        ?.asJsonArray
        ?: if (strict) {
            // runCatching catches this error too, so in strict mode the caller gets the wrapper
            // thrown below, with this error as its cause.
            error("Servidor devolveu catálogo incompleto")
        } else {
            JsonArray()
        }
}.getOrElse { error ->
    if (error is CancellationException) {
        throw error
    }
    if (strict) {
        throw IllegalStateException("Não foi possível atualizar todos os conteúdos da lista", error)
    }
    // In non-strict mode, network, parse and shape failures all become an empty array.
    JsonArray()
}
