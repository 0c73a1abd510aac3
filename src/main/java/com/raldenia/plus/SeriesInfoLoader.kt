package com.raldenia.plus

/** Loads the series detail; null on any failure. */
internal class SeriesInfoLoader(
    private val activity: MainActivity,
    private val catalog: Catalog,
    private val item: MediaItem
) {
    suspend fun load(): SeriesInfo? {
        return try {
            activity.repo.seriesInfo(catalog, item)
        } catch (_: Throwable) {
            null
        }
    }
}
