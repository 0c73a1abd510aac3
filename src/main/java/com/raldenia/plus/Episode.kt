/*
 * Episode data keyed by season and number; unset text fields default to empty, subtitles to none.
 */
package com.raldenia.plus

data class Episode(val id: String, val season: Int, val number: Int, val title: String, val ext: String = "", val image: String = "", val plot: String = "", val duration: String = "", val url: String = "", val subtitles: List<ExternalSubtitle> = emptyList())
