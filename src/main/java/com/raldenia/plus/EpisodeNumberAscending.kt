/*
 * Orders episodes by ascending number using Kotlin's compareValues.
 */
package com.raldenia.plus

class EpisodeNumberAscending : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode) = compareValues(a.number, b.number)
}
