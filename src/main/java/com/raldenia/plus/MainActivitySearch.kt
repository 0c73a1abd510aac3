package com.raldenia.plus

import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

private const val SEARCH_HINT = "Digite o nome de um canal, filme ou série."

/** Route search: one field over the names of channels, films and series; a result opens as its listing would. */
fun MainActivity.showSearch() {
    val catalog = catalog ?: return
    val (page, body) = browsePage("search", true)
    val field = searchField(this, "Buscar canais, filmes e séries").apply { tag = "search_field" }
    val status = UiKit.muted(this, SEARCH_HINT, 12f).apply {
        tag = "search_status"
        setPadding(UiKit.dp(context, 4), UiKit.dp(context, 6), 0, UiKit.dp(context, 6))
    }
    val rv = itemList(this)
    body.addView(field, LinearLayout.LayoutParams(-1, UiKit.dp(this, 42)))
    body.addView(status)
    body.addView(rv, LinearLayout.LayoutParams(-1, 0, 1f))
    // The last query searched, and the searchable names (built on the first query).
    val onQuery = SearchQueryCallback(
        Ref.ObjectRef<String>().apply { element = "" }, Ref.ObjectRef<List<Pair<String, MediaItem>>?>(), status, rv, this, catalog)
    field.addTextChangedListener(SearchTextWatcher { onQuery(it) })
    setContent(page, "search")
    field.requestFocus()
}

/** The search's query callback (SearchQueryCallback): case and accents don't matter. */
fun searchQuery(last: Ref.ObjectRef<String>, names: Ref.ObjectRef<List<Pair<String, MediaItem>>?>, status: TextView, rv: RecyclerView, activity: MainActivity, catalog: Catalog, text: String) {
    val query = searchKey(text.trim())
    if (query == last.element) return
    last.element = query
    val pool = names.element
        ?: catalog.browsable().map { searchKey(it.name) to it }.also { names.element = it }
    val results = if (query.isEmpty()) emptyList() else pool.filter { it.first.contains(query) }.map { it.second }
    rv.adapter = ItemRowAdapter(activity, results, kindLabels = true)
    status.text = when {
        query.isEmpty() -> SEARCH_HINT
        results.isEmpty() -> "Nenhum resultado"
        results.size == 1 -> "1 resultado"
        else -> "${results.size} resultados"
    }
}
