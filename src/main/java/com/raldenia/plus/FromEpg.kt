package com.raldenia.plus

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Run [loadChannelGames] over every candidate in parallel, bounded
 * to four concurrent fetches.
 * Results are flattened — one candidate can contribute zero, one,
 * or several entries.
 */
suspend fun fromEpg(
    candidates:  List<MediaItem>,
    activity:    MainActivity,
    catalog:     Catalog
): List<MainActivity.GameEntry> = coroutineScope {
    // One gate is shared by every fetch, so the bound covers the whole call.
    val gate = Semaphore(4)
    // Results keep candidate order; if any fetch throws, the others are cancelled.
    candidates.map {
        async { loadChannelGames(gate, activity, catalog, it) }
    }.awaitAll().flatten()
}
