package com.raldenia.plus

/**
 * Build the source list for a saved [PlayerSpec]. VOD and series episodes
 * are looked up again in the catalog by id and their sources resolved
 * through the repo; every other kind reuses the sources stored in the spec.
 * Returns null when the saved VOD, series or episode is not in the catalog.
 */
internal suspend fun launchSavedPlayerSources(
    saved: PlayerSpec,
    catalog: Catalog,
    activity: MainActivity,
): List<PlayerSource>? = when (saved.kind) {
    MediaKind.VOD -> catalog.vodItems.firstOrNull { it.id == saved.mediaId }?.let { vod ->
        activity.repo.vodSources(catalog, activity.repo.vodInfo(catalog, vod))
    }
    MediaKind.EPISODE -> {
        // A series missing from the catalog skips the seriesInfo call and makes the result null.
        val series = catalog.seriesItems.firstOrNull { it.id == saved.seriesId }
        val episode = series?.let {
            // Episodes are matched across every season, and the first with the id wins. A
            // duplicate id in a later season is never reached.
            activity.repo.seriesInfo(catalog, it).seasons.values.flatten()
                .firstOrNull { ep -> ep.id == saved.mediaId }
        }
        episode?.let { activity.repo.episodeSources(catalog, it) }
    }
    else -> saved.sources
}
