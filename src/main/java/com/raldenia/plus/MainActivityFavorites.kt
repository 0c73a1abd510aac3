/*
 * Builds the favorites and history routes. Favorites are worked out again on every render: the
 * keys saved in AppPrefs are matched against the catalog's browsable items, so only items the
 * listings show can appear. Pressing a row's star removes that favourite, redraws the list and
 * moves focus to a nearby star. History turns WatchHistory.snapshot into three sections (channels,
 * films, series episodes). Each section's LIMPAR button clears only its kind and rebuilds the
 * whole page.
 */
package com.raldenia.plus

import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Route favorites: the catalog's favourite items; a row opens, its star removes it. */
fun MainActivity.showFavorites() {
    // Without a loaded catalog the route isn't opened.
    val catalog = catalog ?: return
    val (page, body) = browsePage("favorites", true)
    val status = UiKit.muted(this, "", 12f).apply {
        tag = "favorites_status"
        setPadding(UiKit.dp(context, 4), 0, 0, UiKit.dp(context, 6))
    }
    val rv = itemList(this)
    body.addView(status)
    body.addView(rv, LinearLayout.LayoutParams(-1, 0, 1f))
    setContent(page, "favorites")
    renderFavorites(catalog, status, rv)
    // Posted so it runs after the list lays out its first row; with no favourites getChildAt(0) is
    // null and nothing takes focus.
    rv.post { rv.getChildAt(0)?.requestFocus() }
}

private fun MainActivity.renderFavorites(catalog: Catalog, status: TextView, rv: RecyclerView) {
    val keys = AppPrefs.favorites()
    // The order follows browsable(): channels, then films, then series, not the order in which
    // they were starred.
    val items = catalog.browsable().filter { favoriteKey(it) in keys }
    // For example, one item gives "1 favorito" and three give "3 favoritos".
    status.text = if (items.isEmpty()) "Nenhum favorito ainda. Use a estrela ao lado de um canal, filme ou série." else "${items.size} favorito${if (items.size == 1) "" else "s"}"
    // Passing onStar makes ItemRowAdapter call back with the row's position instead of toggling
    // the star in place.
    rv.adapter = ItemRowAdapter(this, items, kindLabels = true) { position ->
        AppPrefs.toggleFavorite(favoriteKey(items[position]))
        renderFavorites(catalog, status, rv)
        // Focus goes to the star of the row that took the removed one's place (or the new last).
        rv.addOnLayoutChangeListener(FavoritesFocusLayoutListener(this, rv, position.coerceAtMost(items.size - 2)))
    }
}

/** Route history: channels watched, films and series episodes with saved progress, each clearable. */
fun MainActivity.showHistory() {
    // Built once per visit; a clear rebuilds the page, which takes a new snapshot.
    val history = WatchHistory.snapshot(AppPrefs.recent(), AppPrefs.progressMap().values)
    val (page, body) = browsePage("history", true)
    val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    body.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(-1, -1))

    // Each section's clear removes only its own kind: recent live channels here, saved progress
    // for films and episodes below.
    historySection(list, "Canais", "os canais", history.channels.isEmpty()) { AppPrefs.clearRecentByKind(MediaKind.LIVE) }
    for (spec in history.channels) {
        // A blank subtitle is dropped, so a channel with no subtitle shows just its title.
        historyEntry(list, listOf(spec.title, spec.subtitle).filter { it.isNotBlank() }.joinToString(" • ")) { launchSavedPlayer(spec) }
    }
    historySection(list, "Filmes", "os filmes", history.movies.isEmpty()) { AppPrefs.clearProgressByKind(MediaKind.VOD) }
    for (entry in history.movies) {
        historyEntry(list, "${entry.spec.title} • parou em ${clock(entry.positionMs)}") { resumeSaved(entry) }
    }
    historySection(list, "Séries", "as séries", history.series.isEmpty()) { AppPrefs.clearProgressByKind(MediaKind.EPISODE) }
    for (series in history.series) {
        // Each series gets a plain heading, with its episodes as buttons under it.
        list.addView(UiKit.title(this, series.title, 14f).apply { setPadding(UiKit.dp(context, 4), UiKit.dp(context, 6), 0, UiKit.dp(context, 2)) })
        for (entry in series.episodes) {
            // An episode with no subtitle falls back to the spec's title.
            historyEntry(list, "${entry.spec.subtitle.ifBlank { entry.spec.title }} • parou em ${clock(entry.positionMs)}") { resumeSaved(entry) }
        }
    }
    setContent(page, "history")
    list.post { list.requestFocus() }
}

/** A section title; with entries, a button that clears them after a confirmation, else a note. */
private fun MainActivity.historySection(list: LinearLayout, title: String, what: String, empty: Boolean, clear: () -> Unit) {
    val header = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(UiKit.dp(context, 4), UiKit.dp(context, 10), 0, UiKit.dp(context, 4))
        addView(UiKit.title(context, title, 17f), LinearLayout.LayoutParams(0, -2, 1f))
    }
    list.addView(header)
    // An empty section shows a note and gets no clear button.
    if (empty) {
        list.addView(UiKit.muted(this, "Nada por aqui ainda.", 13f).apply { setPadding(UiKit.dp(context, 4), 0, 0, UiKit.dp(context, 4)) })
        return
    }
    header.addView(UiKit.button(this, "LIMPAR").apply {
        setOnClickListener {
            TvDialogs.confirm(this@historySection, "Limpar histórico", "Remover $what do histórico?", "LIMPAR") {
                clear()
                // Rebuilding after the clear makes the emptied section show its note.
                showHistory()
            }
        }
    }, LinearLayout.LayoutParams(-2, UiKit.dp(this, 38)))
}

private fun MainActivity.historyEntry(list: LinearLayout, label: String, onClick: () -> Unit) {
    list.addView(UiKit.button(this, label).apply {
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        maxLines = 1
        setOnClickListener { onClick() }
    }, LinearLayout.LayoutParams(-1, UiKit.dp(this, 44)).apply { bottomMargin = UiKit.dp(this@historyEntry, 4) })
}

/** Films and episodes: past 30 s, asks whether to continue from the saved position. */
private fun MainActivity.resumeSaved(entry: ProgressEntry) {
    val spec = entry.spec
    // With 25 s saved the film starts from 0 without asking. With 90 s the prompt offers two
    // actions, one starting at 0 and one at 90 000 ms.
    if (entry.positionMs > 30_000L) showResumePrompt("Continuar assistindo?", entry.positionMs,
        { launchSavedPlayer(spec.copy(startPositionMs = 0L)) },
        { launchSavedPlayer(spec.copy(startPositionMs = entry.positionMs)) })
    else launchSavedPlayer(spec.copy(startPositionMs = 0L))
}
