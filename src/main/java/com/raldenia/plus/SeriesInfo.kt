/*
 * Series plot, trailer and episodes grouped by season number, all empty by default.
 */
package com.raldenia.plus

data class SeriesInfo(
    val plot: String = "",
    val seasons: Map<Int, List<Episode>> = emptyMap(),
    val trailer: String = "",
)
