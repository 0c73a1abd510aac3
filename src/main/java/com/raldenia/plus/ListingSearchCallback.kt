package com.raldenia.plus

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class ListingSearchCallback(
    val query: Ref.ObjectRef<String>,
    val items: List<MediaItem>,
    val status: TextView,
    val rv: RecyclerView,
    val activity: MainActivity,
    val shown: Ref.ObjectRef<List<MediaItem>>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        listingSearch(query, items, status, rv, activity, shown, text)
    }
}
