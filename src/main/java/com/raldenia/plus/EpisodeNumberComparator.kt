/*
 * Orders episodes by their number, smallest first, using compareValues.
 */
package com.raldenia.plus

class EpisodeNumberComparator : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode) = compareValues(a.number, b.number)
}
