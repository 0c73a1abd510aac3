/*
 * Describes one catalog entry as an immutable value whose equality and copy come from the data
 * class.
 */
package com.raldenia.plus

/**
 * Only id, name and kind are required; text fields default to empty, numbers to zero.
 */
data class MediaItem(
    val id: String,
    val name: String,
    val logo: String = "",
    val categoryId: String = "",
    val kind: MediaKind,
    val url: String = "",
    val ext: String = "",
    val plot: String = "",
    val genre: String = "",
    val year: String = "",
    val duration: String = "",
    val rating: Double = 0.0,
    val backdrop: String = "",
    val epgId: String = "",
    val cast: String = "",
    val director: String = "",
    val trailer: String = "",
    val added: Long = 0L,
    val subtitles: List<ExternalSubtitle> = emptyList()
)
