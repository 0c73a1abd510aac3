/*
 * Adapts searchQuery to a one-argument function that passes the typed text along with the views,
 * activity, catalog and shared Ref holders fixed at construction.
 */
package com.raldenia.plus

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class SearchQueryCallback(
    val last: Ref.ObjectRef<String>,
    val names: Ref.ObjectRef<List<Pair<String, MediaItem>>?>,
    val status: TextView,
    val rv: RecyclerView,
    val activity: MainActivity,
    val catalog: Catalog
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        searchQuery(last, names, status, rv, activity, catalog, text)
    }
}
