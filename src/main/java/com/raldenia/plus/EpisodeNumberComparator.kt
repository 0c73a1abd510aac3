package com.raldenia.plus

import kotlin.comparisons.compareValues

/**
 * Equal numbers compare as 0; nothing further breaks the tie.
 */
class EpisodeNumberComparator : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode) = compareValues(a.number, b.number)
}
