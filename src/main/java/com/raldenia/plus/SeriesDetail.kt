/*
 * Builds the series detail screen from season and episode info fetched under a 24-second timeout.
 * The screen is built only if the loading view is still showing for the same catalog. It has a
 * header with the poster, metadata, play, favorite and trailer actions, then a horizontal season
 * list above a four-column episode grid. The most recently saved progress for the series sets the
 * play button's label and the season opened first. When no seasons arrive, a retry button replaces
 * both lists.
 */
package com.raldenia.plus

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MainActivity.loadSeriesDetail(item: MediaItem, loadingView: View) {
    val profile = catalog ?: return
    // If the fetch takes longer than 24,000 ms, withTimeoutOrNull yields null and the screen falls
    // back to a SeriesInfo built only from the item's plot.
    val info = withTimeoutOrNull(24_000) { fetchSeriesInfo(this@loadSeriesDetail, profile, item) } ?: SeriesInfo(item.plot)
    // Drop the result if the user navigated away or the catalog changed while loading.
    if (currentRoute != "loading" || root.getChildAt(0) !== loadingView || catalog !== profile) return
    showShell()
    val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = goldBackdrop() }
    content.addView(topNavigation("series"), LinearLayout.LayoutParams(-1, UiKit.dp(this, 46)))

    val body = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(UiKit.dp(context, 10), UiKit.dp(context, 9), UiKit.dp(context, 10), UiKit.dp(context, 5)) }
    // Example: 540 dp tall gives 237 (540 × 0.44), capped at 330 (540 − 210), so 237. A 360 dp
    // screen is raised to 160, then capped at 150, so the second cap can go below 160 but never
    // below 135.
    val detailHeight = (resources.configuration.screenHeightDp * 0.44f).toInt().coerceIn(160, 260)
        .coerceAtMost((resources.configuration.screenHeightDp - 210).coerceAtLeast(135))
    content.addView(body, LinearLayout.LayoutParams(-1, UiKit.dp(this, detailHeight)))
    val poster = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    // The left column takes a quarter of the row: the back button on top and the poster filling
    // the remaining height.
    body.addView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(detailAction("← VOLTAR").apply { setOnClickListener { returnFromDetail() } }, LinearLayout.LayoutParams(-1, UiKit.dp(context, 39)))
        addView(poster, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = UiKit.dp(this@loadSeriesDetail, 5) })
    }, LinearLayout.LayoutParams(0, -1, 0.25f).apply { rightMargin = UiKit.dp(this@loadSeriesDetail, 14) })
    ImageLoader.load(lifecycleScope, poster, item.logo)

    val detailText = ScrollView(this).apply { isFillViewport = false }
    val textBody = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }; detailText.addView(textBody)
    val controls = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
    body.addView(CompactDetailPane(this, detailText, controls), LinearLayout.LayoutParams(0, -1, 1f))
    textBody.addView(UiKit.title(this, item.name, 23f))
    // Blank parts are dropped, and a rating appears only if positive, giving for example "2019 •
    // Drama • ★ 8.1 • 3 temporadas".
    textBody.addView(UiKit.muted(this, listOf(item.year, item.genre, if (item.rating > 0) "★ ${item.rating}" else "", "${info.seasons.size} temporadas").filter { it.isNotBlank() }.joinToString(" • "), 12f).apply { setPadding(0, UiKit.dp(context, 5), 0, UiKit.dp(context, 7)) })
    textBody.addView(UiKit.muted(this, info.plot.ifBlank { item.plot }.ifBlank { "Selecione a temporada e um episódio." }, 13f))

    // Picks the most recently updated saved progress among all entries whose spec belongs to this
    // series.
    val progress = AppPrefs.progressMap().values.filter { it.spec.seriesId == item.id }.maxByOrNull { it.updatedAt }
    // toSortedMap orders seasons by key, so this is the lowest-numbered episode of the lowest
    // season.
    val firstEpisode = info.seasons.toSortedMap().values.firstOrNull()?.minByOrNull { it.number }
    // The play button is added only when there is something to play. Saved progress wins over the
    // first episode.
    if (progress != null || firstEpisode != null) controls.addView(
        detailAction(if (progress != null) "▶ CONTINUAR" else "▶ ASSISTIR", true).apply {
            setOnClickListener {
                // The first callback restarts the saved episode from 0, and the second resumes at
                // the saved position.
                if (progress != null) showResumePrompt("Continuar episódio?", progress.positionMs,
                    { launchSavedPlayer(progress.spec.copy(startPositionMs = 0)) },
                    { launchSavedPlayer(progress.spec.copy(startPositionMs = progress.positionMs)) })
                else playEpisode(item, firstEpisode ?: return@setOnClickListener)
            }
        }, actionParams())
    controls.addView(detailAction(if (AppPrefs.isFavorite(favoriteKey(item))) "★ FAVORITO" else "☆ FAVORITAR").apply {
        // The label is recomputed from the stored state after toggling, not by flipping the
        // current text.
        setOnClickListener { AppPrefs.toggleFavorite(favoriteKey(item)); text = if (AppPrefs.isFavorite(favoriteKey(item))) "★ FAVORITO" else "☆ FAVORITAR" }
    }, actionParams())
    val trailer = info.trailer.ifBlank { item.trailer }
    if (trailer.isNotBlank()) controls.addView(detailAction("TRAILER").apply { setOnClickListener { openTrailer(trailer) } }, actionParams())

    val seasons = info.seasons.keys.sorted()
    // An empty season map also covers the timeout fallback. The retry calls showSeriesDetail again
    // for the same item.
    if (seasons.isEmpty()) {
        content.addView(UiKit.muted(this, "Nenhum episódio disponível agora. O servidor pode não ter respondido.", 15f))
        content.addView(UiKit.button(this, "TENTAR NOVAMENTE", true).apply { setOnClickListener { showSeriesDetail(item) } })
        setContent(content, "series_detail"); return
    }
    val seasonRv = RecyclerView(this).apply { layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) }
    content.addView(seasonRv, LinearLayout.LayoutParams(-1, UiKit.dp(this, 49)))
    val epsRv = RecyclerView(this).apply { layoutManager = GridLayoutManager(context, 4); itemAnimator = null }
    content.addView(epsRv, LinearLayout.LayoutParams(-1, 0, 1f))

    // Replaces the grid's adapter with the chosen season's episodes, or an empty list if the
    // season key is missing.
    fun select(season: Int) { epsRv.adapter = EpisodeAdapter(info.seasons[season].orEmpty()) { playEpisode(item, it) } }
    // Season taps go to SeriesSeasonCallback, which receives the same sorted seasons, grid, info
    // and item.
    seasonRv.adapter = CategoryAdapter(seasons.map { Category(it.toString(), "Temporada $it") }) { SeriesSeasonCallback(seasons, epsRv, this, info, item)(it) }
    // The screen reopens on the season of the saved progress only if that season still exists.
    // Otherwise it uses the lowest one.
    val firstSeason = progress?.spec?.season?.takeIf { it in seasons } ?: seasons.first()
    select(firstSeason)
    setContent(content, "series_detail")
    // Posting waits until the list has laid out its children, so the first season item exists to
    // take focus.
    seasonRv.post { seasonRv.getChildAt(0)?.requestFocus() }
}
