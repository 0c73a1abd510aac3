/*
 * Wraps the captured seasons, list view, activity, series info and item as a function of a
 * Category, so each call passes them with that category to SeriesSeasons.onCategory.
 */
package com.raldenia.plus

import androidx.recyclerview.widget.RecyclerView

class SeriesSeasonCallback(private val seasons: List<Int>, private val recyclerView: RecyclerView, private val activity: MainActivity, private val info: SeriesInfo, private val item: MediaItem) : Function1<Category, Unit> {
    override fun invoke(category: Category) {
        SeriesSeasons.onCategory(seasons, recyclerView, activity, info, item, category)
    }
}
