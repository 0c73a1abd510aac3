/*
 * Describes one playable stream: its URL, label, format hint and external subtitles.
 */
package com.raldenia.plus

data class PlayerSource(
    val url: String,
    val label: String = "",
    val format: String = "",
    val subtitles: List<ExternalSubtitle> = emptyList(),
)
