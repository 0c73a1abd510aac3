/*
 * Pairs a display label with an optional track group and an index.
 */
package com.raldenia.plus

import androidx.media3.common.Tracks

data class Choice(
    val label: String,
    val group: Tracks.Group?,
    val index: Int,
)
