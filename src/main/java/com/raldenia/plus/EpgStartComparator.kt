package com.raldenia.plus

import kotlin.comparisons.compareValues

/** Orders EPG items by their start time. */
class EpgStartComparator : Comparator<EpgItem> {
    override fun compare(a: EpgItem?, b: EpgItem?): Int {
        // A null item throws NullPointerException here instead of being ordered.
        val left = a!!

        val right = b!!
        // Ascending by startMs; equal start times compare as 0.
        return compareValues(left.startMs, right.startMs)
    }
}
