/*
 * Returns new sorted copies of media lists, newest first or by trimmed name.
 */
package com.raldenia.plus

import java.text.Collator
import java.util.Locale

internal object CatalogOrder {
    fun recentFirst(items: List<MediaItem>): List<MediaItem> =
        items.sortedByDescending { it.added }

    fun alphabetical(items: List<MediaItem>): List<MediaItem> {
        val collator = Collator.getInstance(Locale("pt", "BR")).apply {
            // PRIMARY ignores case and accents, so names equal under it keep their input order
            // because sortedWith is stable.
            strength = Collator.PRIMARY
        }
        return items.sortedWith { left, right ->
            collator.compare(left.name.trim(), right.name.trim())
        }
    }
}
