package com.raldenia.plus

/** Sort entries by kickoff time, earliest first. Unknown times (0L or less) sink to the end. */
class StartTimeComparator : Comparator<MainActivity.GameEntry> {
    override fun compare(a: MainActivity.GameEntry, b: MainActivity.GameEntry): Int {
        // Unknown times become Long.MAX_VALUE, so two unknown entries compare equal.
        val sa = a.startMs.takeIf { it > 0L } ?: Long.MAX_VALUE
        val sb = b.startMs.takeIf { it > 0L } ?: Long.MAX_VALUE
        return compareValues(sa, sb)
    }
}
