package com.raldenia.plus

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class ListingSortClick(
    val state: MainActivity.ListingState,
    val alphabeticalLabel: String,
    val recentLabel: String,
    val kind: MediaKind,
    val categories: List<Category>,
    val categoryButtons: List<Button>,
    val status: TextView,
    val items: List<MediaItem>,
    val title: String,
    val search: TextView,
    val todos: Button,
    val groups: List<List<MediaItem>>,
    val rv: RecyclerView,
    val preview: LiveChannelPreview,
    val activity: MainActivity,
    val shown: Ref.ObjectRef<List<MediaItem>>,
    val query: Ref.ObjectRef<String>,
    val catalog: Catalog,
    val emptyText: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Arguments follow field order with the view last. Four Strings and two TextViews share
        // types, so a misordered argument still compiles and silently passes wrong data.
        listingSort(state, alphabeticalLabel, recentLabel, kind, categories, categoryButtons, status, items, title, search, todos, groups, rv, preview, activity, shown, query, catalog, emptyText, view)
    }
}
