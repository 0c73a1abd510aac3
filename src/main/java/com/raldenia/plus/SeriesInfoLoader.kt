package com.raldenia.plus

import java.util.concurrent.CancellationException

/** Loads the series detail; null on any failure, while cancellation propagates. */
internal class SeriesInfoLoader(
    private val activity: MainActivity,
    private val catalog: Catalog,
    private val item: MediaItem
) {
    suspend fun load(): SeriesInfo? {
        return try {
            activity.repo.seriesInfo(catalog, item)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            null
        }
    }
}
