package com.raldenia.plus

/** Orders EPG items by their start time. */
class EpgStartComparator : Comparator<EpgItem> {
    override fun compare(a: EpgItem, b: EpgItem): Int {
        // Ascending by startMs; equal start times compare as 0.
        return compareValues(a.startMs, b.startMs)
    }
}
