package com.raldenia.plus

/** Ordena primeiro as fontes cuja URL é a de preview em funcionamento. */
class PreviewUrlComparator(private val workingPreviewUrl: String) : Comparator<PlayerSource> {
    /**
     * A matching URL ranks 0 and any other ranks 1, so non-matching sources compare equal.
     */
    override fun compare(a: PlayerSource, b: PlayerSource): Int {
        val ap = if (a.url == workingPreviewUrl) 0 else 1
        val bp = if (b.url == workingPreviewUrl) 0 else 1
        return compareValues(ap, bp)
    }
}
