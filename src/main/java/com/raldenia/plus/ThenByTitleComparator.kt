/*
 * Wraps another episode comparator and breaks its ties by comparing titles.
 */
package com.raldenia.plus

class ThenByTitleComparator(private val previous: Comparator<Episode>) : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode) = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.title, b.title)
}
