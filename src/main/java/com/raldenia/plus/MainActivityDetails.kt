/*
 * Opens a catalog item by its kind, builds the film detail page, and supplies the season buttons
 * and episode cards used by the series page. openItem sends films and series to their detail pages
 * and plays everything else. Both detail routes first record the screen they came from in
 * browsing.origin, which returnFromDetail goes back to. The film page shows the item at once and
 * keeps it in a shared holder that enrichVodDetail can update later; the text is redrawn from that
 * holder, and the trailer button reads it when clicked. On the series page, picking a season
 * through SeriesSeasons.onCategory swaps in a new EpisodeAdapter for that season.
 */
package com.raldenia.plus

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** Opens an item as its listing does: channels play, films and series show their page. */
fun MainActivity.openItem(item: MediaItem) {
    when (item.kind) {
        MediaKind.VOD -> showVodDetail(item)
        MediaKind.SERIES -> showSeriesDetail(item)
        // Live and extra channels; a catalog's lists hold no episode items.
        else -> playLive(item)
    }
}

/** Detail pages go back to the screen they were opened from; a retry on the page keeps it. */
private fun MainActivity.rememberOrigin() {
    // Only a browsing route is ever stored. Opening a detail page from another detail page or from
    // the loading screen keeps the origin recorded earlier, so going back skips those pages.
    if (currentRoute != "vod_detail" && currentRoute != "series_detail" && currentRoute != "loading") browsing.origin = currentRoute
}

/**
 * browsing.origin starts as "home", so going back lands on home when no listing recorded an
 * origin.
 */
fun MainActivity.returnFromDetail() = open(browsing.origin)

/** Route vod_detail: poster, the film's information (filled in by vodInfo) and its actions. */
fun MainActivity.showVodDetail(item: MediaItem) {
    // Without a loaded catalog nothing is built and the origin is left as it was.
    val catalog = catalog ?: return
    rememberOrigin()
    currentVodDetailItem = item
    // The page's text and the trailer button read info.element, not item. When enrichVodDetail
    // replaces it with fuller data, a redraw or a later click sees the new values.
    val info = Ref.ObjectRef<MediaItem>().apply { element = item }
    val (page, body) = browsePage("movies", false)
    val poster = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    // The poster's weight of 0.27 sits beside the pane's 1f, so it gets about 0.27 / 1.27, roughly
    // 21 %, of the body's width.
    body.addView(poster, LinearLayout.LayoutParams(0, -1, 0.27f).apply { rightMargin = UiKit.dp(this@showVodDetail, 14) })
    ImageLoader.load(lifecycleScope, poster, item.logo)

    val textBody = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val detailText = ScrollView(this).apply { isFillViewport = false; addView(textBody) }
    val controls = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
    body.addView(CompactDetailPane(this, detailText, controls), LinearLayout.LayoutParams(0, -1, 1f))
    showVodDetailRenderInfo(textBody, info)

    val play = detailAction("▶ ASSISTIR", true).apply {
        setOnClickListener {
            // PlayVodLauncher clears the flag; until then a second press does nothing.
            if (playbackLaunching) return@setOnClickListener
            // The flag is set before the coroutine starts, so a second press arriving before
            // PlayVodLauncher runs is already ignored.
            playbackLaunching = true
            lifecycleScope.launch { PlayVodLauncher(this@showVodDetail, item, catalog, page, null).launch() }
        }
    }
    controls.addView(play, actionParams())
    // The label comes from the favourite state when the page is built; the click toggles it and
    // then reads the state again to relabel the button.
    controls.addView(detailAction(if (AppPrefs.isFavorite(favoriteKey(item))) "★ FAVORITO" else "☆ FAVORITAR").apply {
        setOnClickListener { AppPrefs.toggleFavorite(favoriteKey(item)); text = if (AppPrefs.isFavorite(favoriteKey(item))) "★ FAVORITO" else "☆ FAVORITAR" }
    }, actionParams())
    val trailer = detailAction("TRAILER").apply {
        // Hidden when the first item has no trailer. The button is passed to enrichVodDetail, and
        // the click uses the trailer held in info at that moment.
        visibility = if (item.trailer.isBlank()) View.GONE else View.VISIBLE
        setOnClickListener { openTrailer(info.element.trailer) }
    }
    controls.addView(trailer, actionParams())
    controls.addView(detailAction("← VOLTAR").apply { setOnClickListener { returnFromDetail() } }, actionParams())

    setContent(page, "vod_detail")
    // Play takes focus, so the remote's OK button starts the film straight away.
    play.requestFocus()
    // Runs after setContent, so the page shows the listing's data first and is filled in once the
    // fuller info arrives.
    lifecycleScope.launch { enrichVodDetail(page, item, catalog, info, trailer, textBody) }
}

/** The film's title, year • genre • rating, plot, cast and director. */
fun MainActivity.showVodDetailRenderInfo(text: LinearLayout, info: Ref.ObjectRef<MediaItem>) {
    val item = info.element
    // Clearing first lets the text be redrawn from updated info without repeating lines.
    text.removeAllViews()
    text.addView(UiKit.title(this, item.name, 23f))
    // Blank parts are dropped before joining. For example, year "2020", genre "Drama" and rating 0
    // give "2020 • Drama", with no stray separator.
    text.addView(UiKit.muted(this, listOf(item.year, item.genre, if (item.rating > 0) "★ ${item.rating}" else "").filter { it.isNotBlank() }.joinToString(" • "), 12f).apply {
        setPadding(0, UiKit.dp(context, 5), 0, UiKit.dp(context, 7))
    })
    text.addView(UiKit.muted(this, item.plot.ifBlank { "Sinopse não informada." }, 13f))
    if (item.cast.isNotBlank()) text.addView(UiKit.muted(this, "Elenco: ${item.cast}", 12f).apply { setPadding(0, UiKit.dp(context, 7), 0, 0) })
    if (item.director.isNotBlank()) text.addView(UiKit.muted(this, "Direção: ${item.director}", 12f).apply { setPadding(0, UiKit.dp(context, 3), 0, 0) })
}

/** Route series_detail: a loading page, then the series page (SeriesDetail.kt). */
fun MainActivity.showSeriesDetail(item: MediaItem) {
    rememberOrigin()
    // The loading view is handed to loadSeriesDetail, which builds the page once the series is
    // fetched.
    val v = showLoading("Carregando série…")
    lifecycleScope.launch { loadSeriesDetail(item, v) }
}

/** The series' seasons and episodes, or null when they can't be loaded. */
suspend fun fetchSeriesInfo(activity: MainActivity, catalog: Catalog, item: MediaItem): SeriesInfo? =
    SeriesInfoLoader(activity, catalog, item).load()

/** Choosing a season on the series page (SeriesSeasonCallback) shows its episodes. */
object SeriesSeasons {
    /** A category id that isn't a season number means the first season. */
    fun onCategory(seasons: List<Int>, recyclerView: RecyclerView, activity: MainActivity, info: SeriesInfo, item: MediaItem, category: Category) {
        // A category id of "3" picks season 3; an id such as "all" falls back to the first entry
        // of seasons.
        val season = category.id.toIntOrNull() ?: seasons.first()
        // A season with no entry in info.seasons gets an empty list. Each episode plays with its
        // series item attached.
        recyclerView.adapter = EpisodeAdapter(info.seasons[season].orEmpty()) { activity.playEpisode(item, it) }
    }
}

/** A row of buttons, one per category (the series page's seasons). */
class CategoryAdapter(private val categories: List<Category>, private val onClick: (Category) -> Unit) :
    RecyclerView.Adapter<CategoryAdapter.Holder>() {
    class Holder(val button: Button) : RecyclerView.ViewHolder(button)

    override fun getItemCount() = categories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val c = parent.context
        return Holder(UiKit.button(c, "").apply {
            // Width -2 wraps the label and height -1 fills the row, so the season buttons line up
            // as wide as their names.
            layoutParams = RecyclerView.LayoutParams(-2, -1).apply { rightMargin = UiKit.dp(c, 8) }
            setPadding(UiKit.dp(c, 16), UiKit.dp(c, 5), UiKit.dp(c, 16), UiKit.dp(c, 5))
        })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val category = categories[position]
        holder.button.text = category.name
        // The listener is set on every bind because recycled holders carry the previous category's
        // click.
        holder.button.setOnClickListener { onClick(category) }
    }
}

/** Episode cards: image, number and title, duration. */
class EpisodeAdapter(private val episodes: List<Episode>, private val onClick: (Episode) -> Unit) :
    RecyclerView.Adapter<EpisodeAdapter.Holder>() {
    class Holder(card: LinearLayout, val image: ImageView, val title: TextView, val duration: TextView) : RecyclerView.ViewHolder(card)

    override fun getItemCount() = episodes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val c = parent.context
        val image = ImageView(c).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        val title = UiKit.title(c, "", 13f).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
        val duration = UiKit.muted(c, "", 11f).apply { maxLines = 1 }
        val card = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            // Each card is the full width and 138 dp tall; the image's weight of 1 takes whatever
            // height the title and duration leave.
            layoutParams = RecyclerView.LayoutParams(-1, UiKit.dp(c, 138)).apply { rightMargin = UiKit.dp(c, 6); bottomMargin = UiKit.dp(c, 6) }
            addView(image, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(title)
            addView(duration)
        }
        UiKit.posterCard(card)
        return Holder(card, image, title, duration)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val episode = episodes[position]
        // For example, episode 4 titled "Pilot" reads "E4 • Pilot".
        holder.title.text = "E${episode.number} • ${episode.title}"
        holder.duration.text = episode.duration
        holder.itemView.contentDescription = "Episódio ${episode.number}: ${episode.title}"
        (holder.itemView.context as? LifecycleOwner)?.let { ImageLoader.load(it.lifecycleScope, holder.image, episode.image) }
        holder.itemView.setOnClickListener { onClick(episode) }
    }
}
