/*
 * Holds one server's content as an immutable value: live, VOD and series categories and items,
 * plus EPG settings.
 */
package com.raldenia.plus

/**
 * Only server is required; every other field defaults to empty or null.
 */
data class Catalog(
    val server: ServerList,
    val xtream: XtreamAccount? = null,
    val liveCategories: List<Category> = emptyList(),
    val liveItems: List<MediaItem> = emptyList(),
    val vodCategories: List<Category> = emptyList(),
    val vodItems: List<MediaItem> = emptyList(),
    val seriesCategories: List<Category> = emptyList(),
    val seriesItems: List<MediaItem> = emptyList(),
    val m3uSeriesEpisodes: Map<String, List<Episode>> = emptyMap(),
    val epgTimezone: String = "",
    val epgUrls: List<String> = emptyList(),
)
