package com.raldenia.plus

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

/**
 * Arguments go to listingCategorySwitch in field order with the clicked view last. Several
 * fields share a type, so a swapped pair still compiles but passes the wrong value.
 */
class ListingCategoryClick(
    val activity: MainActivity,
    val kind: MediaKind,
    val rv: RecyclerView,
    val todos: Button,
    val categories: List<Category>,
    val categoryButtons: List<Button>,
    val state: MainActivity.ListingState,
    val status: TextView,
    val items: List<MediaItem>,
    val title: String,
    val search: TextView,
    val groups: List<List<MediaItem>>,
    val preview: LiveChannelPreview,
    val shown: Ref.ObjectRef<List<MediaItem>>,
    val query: Ref.ObjectRef<String>,
    val catalog: Catalog,
    val emptyText: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        listingCategorySwitch(activity, kind, rv, todos, categories, categoryButtons, state, status, items, title, search, groups, preview, shown, query, catalog, emptyText, view)
    }
}
