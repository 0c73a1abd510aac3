package com.raldenia.plus

import androidx.recyclerview.widget.RecyclerView

/**
 * Wraps the category callback as a Function1 that forwards the captured state to onCategory.
 */
class SeriesCategoryLambda(private val items: List<*>, private val recyclerView: RecyclerView, private val activity: MainActivity, private val info: SeriesInfo, private val item: MediaItem) : Function1<Category, Any?> {
    override fun invoke(category: Category): Any? {
        return MainActivityShowSeriesDetail1.onCategory(items, recyclerView, activity, info, item, category)
    }
}
