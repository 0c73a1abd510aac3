/*
 * Holds a saved playback position and duration, in milliseconds, per key.
 */
package com.raldenia.plus

data class ProgressEntry(
    val key: String,
    val spec: PlayerSpec,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
)
