/*
 * Wraps another game-entry comparator and uses the title only to break its ties.
 */
package com.raldenia.plus

class ThenByComparator(
    private val previous: Comparator<MainActivity.GameEntry>
) : Comparator<MainActivity.GameEntry> {
    override fun compare(a: MainActivity.GameEntry, b: MainActivity.GameEntry): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        // Reached only on a tie: for example, StartTimeComparator entries sharing a start time
        // then order by title.
        return compareValues(a.title, b.title)
    }
}
