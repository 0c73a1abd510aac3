/*
 * Holds one guide entry's title, description, start time and end time.
 */
package com.raldenia.plus

data class EpgItem(val title: String, val description: String, val startMs: Long, val endMs: Long)
