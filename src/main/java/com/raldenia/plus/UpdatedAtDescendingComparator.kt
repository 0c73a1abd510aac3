/*
 * Orders progress entries by updatedAt, comparing b to a to reverse the natural order.
 */
package com.raldenia.plus

/** Most recently updated first. */
class UpdatedAtDescendingComparator : Comparator<ProgressEntry> {
    override fun compare(a: ProgressEntry, b: ProgressEntry): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
