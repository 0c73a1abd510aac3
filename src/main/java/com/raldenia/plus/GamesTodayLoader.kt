/*
 * Builds the home screen's list of today's games from the live catalog. It first shows events
 * parsed from channel names, then merges them with guide-based results fetched under a 25-second
 * timeout. Entries with the same normalized title become one entry, with their channels pooled by
 * id and the times taken from the most relevant entry. The final list replaces the adapter only if
 * the view is still attached, the route is still home and the catalog is unchanged.
 */
package com.raldenia.plus

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.withTimeoutOrNull

class GamesTodayLoader(
    private val catalog: Catalog,
    private val gamesRv: RecyclerView,
    private val activity: MainActivity,
    private val status: TextView,
) {
    suspend fun load() {
        val isSportsCatName = { name: String -> activity.isSportsCategory(name) || activity.isGameCategory(name) }
        val sportsCatIds = catalog.liveCategories.filter { isSportsCatName(it.name) }.map { it.id }.toSet()
        // Channels qualify by a sports or game category or a game-like name. Entries sharing a
        // base name from Quality.parse are dropped, and at most 32 are kept for the guide lookup.
        val candidates = catalog.liveItems.filter { sportsCatIds.contains(it.categoryId) || activity.looksLikeGame(it.name) }
            .distinctBy { Quality.parse(it.name).base }
            .take(32)
        val fromName = catalog.liveItems
            .filter { activity.looksLikeGame(it.name) }
            .mapNotNull { channel ->
                val (title, startMs) = activity.parseGameFromName(channel.name) ?: return@mapNotNull null
                // A start of 0 or less means no time was parsed, so such entries are kept whatever
                // the date.
                if (startMs > 0 && !activity.isTodayOrLive(startMs, 0L)) return@mapNotNull null
                MainActivity.GameEntry(listOf(channel), title, startMs)
            }
        if (fromName.isNotEmpty() && gamesRv.isAttachedToWindow) {
            gamesRv.adapter = activity.GameAdapter(fromName) { activity.showGameDialog(it) }
            status.text = "${fromName.size} eventos da lista • consultando programação…"
        }
        val fromEpg: List<MainActivity.GameEntry> = if (candidates.isEmpty()) emptyList() else withTimeoutOrNull(25000L) {
            fromEpg(candidates, activity, catalog)
        } ?: emptyList()
        val merged = (fromEpg + fromName).groupBy { g ->
            val pres = GamePresentation.parse(g.title, g.startMs, g.endMs, System.currentTimeMillis())
            pres.title.uppercase().replace(Regex("\\s+"), " ").trim()
        }.map { (_, group) ->
            val now = System.currentTimeMillis()
            val withTimes = group.filter { it.startMs > 0 && it.endMs > it.startMs }
            val live = withTimes.filter { it.startMs <= now && now < it.endMs }
            // Pick order: the live entry with the latest start, else the next upcoming one, else
            // the one that ended last, else the earliest known start, else the first. At now=100,
            // entries 50–150 and 120–200 give the live 50–150.
            val pick = live.maxByOrNull { it.startMs }
                ?: withTimes.filter { it.startMs > now }.minByOrNull { it.startMs }
                ?: withTimes.maxByOrNull { it.endMs }
                ?: group.minByOrNull { if (it.startMs > 0L) it.startMs else Long.MAX_VALUE }
                ?: group.first()
            MainActivity.GameEntry(group.flatMap { it.channels }.distinctBy { it.id }, pick.title, pick.startMs, pick.endMs)
        }
        // Entries without a start sort last, and ties are broken by title.
        val games = merged.sortedWith(
            compareBy<MainActivity.GameEntry> { if (it.startMs > 0L) it.startMs else Long.MAX_VALUE }
                .thenBy { it.title }
        )
        // Drops the result if the user navigated away or the catalog was replaced while loading.
        if (!gamesRv.isAttachedToWindow || activity.currentRoute != "home" || activity.catalog !== catalog) return
        if (games.isEmpty()) {
            status.text = "Nenhum jogo identificado na programação de hoje."
            gamesRv.adapter = activity.GameAdapter(emptyList()) {}
        } else {
            status.text = "${games.size} jogo${if (games.size == 1) "" else "s"} encontrado${if (games.size == 1) "" else "s"}"
            gamesRv.adapter = activity.GameAdapter(games) { activity.showGameDialog(it) }
        }
    }
}
