/*
 * Collects one channel's game broadcasts that are today or live: the guide is fetched while
 * holding a permit from the shared semaphore, filtered by time and by trimmed title, and each
 * match carries the channel's quality variants.
 */
package com.raldenia.plus

import com.raldenia.plus.MainActivity.GameEntry
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun loadChannelGames(
    gate: Semaphore,
    activity: MainActivity,
    catalog: Catalog,
    channel: MediaItem,
): List<GameEntry> = gate.withPermit {
    // A timeout yields null, which orEmpty turns into an empty list, so this channel contributes
    // no games instead of failing.
    withTimeoutOrNull(15_000) { activity.repo.epg(catalog, channel.id, 5, false) }.orEmpty()
        .mapNotNull { program ->
            if (!activity.isTodayOrLive(program.startMs, program.endMs)) return@mapNotNull null
            val label = program.title.trim()
            if (!activity.looksLikeGame(label)) return@mapNotNull null
            GameEntry(Quality.variants(channel, catalog.liveItems), label, program.startMs, program.endMs)
        }
}
