package com.raldenia.plus

class EpisodeNumberComparator<T> : Comparator<Episode> {
        /**
         * Orders by ascending number. Equal numbers compare as 0, so a stable sort keeps their
         * input order.
         */
        override fun compare(a: Episode, b: Episode): Int = compareValues(a.number, b.number)
}
