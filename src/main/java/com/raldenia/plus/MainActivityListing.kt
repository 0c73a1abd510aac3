/*
 * Builds the live, movies and series listing routes, along with helpers other screens use:
 * accent-insensitive search, the adult-category filter, the page frame and the item rows.
 * showListing lays out a category column, a status and sort row, the item list and, for live, a
 * channel preview. The chosen category lives in a per-kind ListingState inside Browsing, which is
 * kept per activity. listingRender is the one place that fills the list, status hint, button
 * selection and preview for that category; it runs when the page opens, when the sort changes and
 * when a category is clicked. Searches share two holders with it: shown, the category's ordered
 * list to return to, and query, the current search text.
 */
package com.raldenia.plus

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.Normalizer
import java.util.Locale
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref

private const val SORT_ALPHABETICAL = "ORDEM: A–Z"
private const val SORT_RECENT = "ORDEM: RECENTES"

/** Per activity: the screen a detail page was opened from, and each listing's chosen category. */
internal class Browsing {
    /**
     * returnFromDetail goes here when no listing or other screen has recorded an origin.
     */
    var origin = "home"
    /**
     * One state per kind, so live, films and series each remember their own category.
     */
    val listings = HashMap<MediaKind, MainActivity.ListingState>()
}

/**
 * Weak keys let an activity's Browsing go once the activity is no longer referenced; a new
 * activity gets a fresh one through getOrPut.
 */
private val browsingByActivity = WeakHashMap<MainActivity, Browsing>()

internal val MainActivity.browsing: Browsing get() = browsingByActivity.getOrPut(this) { Browsing() }

/** Lower case without accents, so "Ação" and "acao" compare equal. */
internal fun searchKey(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)

/**
 * Only the query is trimmed. For example, "acao " matches "Ação Total".
 */
internal fun matchesQuery(name: String, query: String) = searchKey(name).contains(searchKey(query.trim()))

/**
 * It is matched against searchKey output, so "Adulto", "XXX", "+18" and "18 +" all match, while
 * "Hotel" does not, because "hot" must stand as a whole word.
 */
private val ADULT = Regex("adult|xxx|\\+\\s?18|18\\s?\\+|\\bhot\\b")

internal fun looksAdult(categoryName: String) = ADULT.containsMatchIn(searchKey(categoryName))

/**
 * Any kind other than live and films uses the series categories.
 */
internal fun Catalog.categoriesOf(kind: MediaKind) = when (kind) {
    MediaKind.LIVE -> liveCategories
    MediaKind.VOD -> vodCategories
    else -> seriesCategories
}

/** The kind's categories, the adult-looking ones only when AppPrefs.showAdult. */
internal fun Catalog.visibleCategories(kind: MediaKind) = categoriesOf(kind).filter { AppPrefs.showAdult || !looksAdult(it.name) }

/** The kind's items, without those of hidden categories. */
internal fun Catalog.visibleItems(kind: MediaKind): List<MediaItem> {
    val items = when (kind) {
        MediaKind.LIVE -> liveItems
        MediaKind.VOD -> vodItems
        else -> seriesItems
    }
    if (AppPrefs.showAdult) return items
    // The hidden ids go into a set so each item's check is a single lookup.
    val hidden = categoriesOf(kind).filter { looksAdult(it.name) }.mapTo(HashSet()) { it.id }
    return items.filterNot { it.categoryId in hidden }
}

/** Channels, films and series that the listings show, in that order. */
internal fun Catalog.browsable() = listOf(MediaKind.LIVE, MediaKind.VOD, MediaKind.SERIES).flatMap { visibleItems(it) }

/** A one-line text field; focus alone doesn't raise the keyboard, a click does. */
internal fun searchField(c: Context, hint: String): EditText = EditText(c).apply {
    this.hint = hint
    contentDescription = hint
    isSingleLine = true
    textSize = 14f
    setTextColor(Color.WHITE)
    setHintTextColor(0xFFC8BEA8.toInt())
    setPadding(UiKit.dp(c, 12), 0, UiKit.dp(c, 12), 0)
    // The focused state is added first because a StateListDrawable uses the first state that
    // matches, and the empty state matches every view; placed first, it would hide the red focus
    // border.
    background = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), UiKit.bg(0xFF17191F.toInt(), 9, UiKit.FOCUS_RED, 2, c))
        addState(intArrayOf(), UiKit.bg(0xFF17191F.toInt(), 9, 0xFFC79739.toInt(), 1, c))
    }
    // D-pad focus alone leaves the keyboard down; the click handler below raises it explicitly.
    showSoftInputOnFocus = false
    isFocusableInTouchMode = true
    // No extract UI keeps the field on screen instead of a full-screen editor, and the action key
    // reads as search.
    imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_SEARCH
    setOnClickListener {
        requestFocus()
        (c.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}

/** A page with the top bar over a body that fills the rest; returns both. */
internal fun MainActivity.browsePage(route: String, vertical: Boolean): Pair<LinearLayout, LinearLayout> {
    val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = goldBackdrop() }
    page.addView(topNavigation(route), LinearLayout.LayoutParams(-1, UiKit.dp(this, 46)))
    val body = LinearLayout(this).apply {
        orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        setPadding(UiKit.dp(context, 10), UiKit.dp(context, 9), UiKit.dp(context, 10), UiKit.dp(context, 5))
    }
    // Height 0 with weight 1 gives the body everything below the 46 dp top bar.
    page.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
    return page to body
}

internal fun itemList(c: Context) = RecyclerView(c).apply {
    tag = "items"
    layoutManager = LinearLayoutManager(c)
    // Lists here get new adapters often (each search keystroke, each category), and with no item
    // animator the rows appear directly.
    itemAnimator = null
}

/**
 * Routes live, movies and series: a category column (its search field, Todos and the categories)
 * beside the chosen category's items, and for live the channel preview.
 */
fun MainActivity.showListing(kind: MediaKind) {
    val catalog = catalog ?: return
    // Any kind other than LIVE and VOD is treated as series for the route, title and empty text.
    val route = when (kind) { MediaKind.LIVE -> "live"; MediaKind.VOD -> "movies"; else -> "series" }
    val title = when (kind) { MediaKind.LIVE -> "Canais"; MediaKind.VOD -> "Filmes"; else -> "Séries" }
    val emptyText = when (kind) {
        MediaKind.LIVE -> "Nenhum canal nesta categoria."
        MediaKind.VOD -> "Nenhum filme nesta categoria."
        else -> "Nenhuma série nesta categoria."
    }
    val categories = catalog.visibleCategories(kind)
    val items = catalog.visibleItems(kind)
    val byCategory = items.groupBy { it.categoryId }
    // groups[i] holds the items of categories[i]; listingRender depends on this alignment when it
    // indexes groups by category position.
    val groups = categories.map { byCategory[it.id].orEmpty() }
    // Kept per kind, so coming back from a detail page shows the same category.
    val state = browsing.listings.getOrPut(kind) { MainActivity.ListingState(categories.firstOrNull()?.id.orEmpty()) }
    if (state.categoryId.isNotEmpty() && categories.none { it.id == state.categoryId }) state.categoryId = categories.firstOrNull()?.id.orEmpty()

    val (page, body) = browsePage(route, false)
    // The top bar is the page's first child, added by browsePage.
    val nav = page.getChildAt(0)
    val search = searchField(this, "Buscar ${title.lowercase()}").apply { tag = "search_field" }
    val todos = categoryButton("Todos", "")
    val categoryButtons = categories.map { categoryButton(it.name, it.id) }
    val menu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    for (button in listOf(todos) + categoryButtons) {
        menu.addView(button, LinearLayout.LayoutParams(-1, UiKit.dp(this, 40)).apply { bottomMargin = UiKit.dp(this@showListing, 4) })
    }
    body.addView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(search, LinearLayout.LayoutParams(-1, UiKit.dp(context, 40)).apply { bottomMargin = UiKit.dp(context, 6) })
        addView(ScrollView(context).apply { addView(menu) }, LinearLayout.LayoutParams(-1, 0, 1f))
    }, LinearLayout.LayoutParams(0, -1, 0.26f))

    // Its hint is the category's line; a search's line is set as text over it.
    val status = UiKit.muted(this, "", 12f).apply { tag = "listing_status"; setHintTextColor(currentTextColor) }
    // The label shows the order saved for this kind.
    val sort = UiKit.button(this, if (AppPrefs.alphabeticalCatalog(kind)) SORT_ALPHABETICAL else SORT_RECENT).apply { tag = "sort" }
    val rv = itemList(this)
    body.addView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(status, LinearLayout.LayoutParams(0, -2, 1f))
            addView(sort, LinearLayout.LayoutParams(-2, UiKit.dp(context, 38)))
        })
        addView(rv, LinearLayout.LayoutParams(-1, 0, 1f))
    }, LinearLayout.LayoutParams(0, -1, if (kind == MediaKind.LIVE) 0.4f else 0.74f).apply { leftMargin = UiKit.dp(this@showListing, 12) })
    lateinit var preview: LiveChannelPreview
    // lateinit lets the play callback refer to the preview it belongs to. The preview is built for
    // every kind but placed on the page only for live.
    preview = LiveChannelPreview(this, repo) { playLive(it, preview) }
    if (kind == MediaKind.LIVE) {
        body.addView(preview, LinearLayout.LayoutParams(0, -1, 0.34f).apply { leftMargin = UiKit.dp(this@showListing, 12) })
    }

    // The items shown without a search (the chosen category in the kind's order), and the search text.
    val shown = Ref.ObjectRef<List<MediaItem>>().apply { element = emptyList() }
    val query = Ref.ObjectRef<String>().apply { element = "" }
    val onSearch = ListingSearchCallback(query, items, status, rv, this, shown)
    search.addTextChangedListener(MenuSearchWatcher { onSearch(it) })
    val tab = (nav as? ViewGroup)?.let { bar -> (0 until bar.childCount).map(bar::getChildAt).firstOrNull { it.isSelected } } ?: nav
    SearchNavigation.connect(search, tab, todos)
    val switchCategory = ListingCategoryClick(this, kind, rv, todos, categories, categoryButtons, state, status, items, title, search, groups, preview, shown, query, catalog, emptyText)
    todos.setOnClickListener(switchCategory)
    categoryButtons.forEach { it.setOnClickListener(switchCategory) }
    sort.setOnClickListener(ListingSortClick(state, SORT_ALPHABETICAL, SORT_RECENT, kind, categories, categoryButtons, status, items, title, search, todos, groups, rv, preview, this, shown, query, catalog, emptyText))

    setContent(page, route)
    // The first render runs after setContent, with the remembered or fallback category.
    listingRender(this, kind, catalog, state, categories, categoryButtons, items, groups, title, emptyText, status, search, todos, rv, preview, shown, query)
    (categoryButtons.firstOrNull { it.isSelected } ?: todos).requestFocus()
}

private fun MainActivity.categoryButton(label: String, categoryId: String) = UiKit.button(this, label).apply {
    // The id tag is what listingCategorySwitch stores and what listingRender compares to mark the
    // selection.
    tag = categoryId
    gravity = Gravity.CENTER_VERTICAL or Gravity.START
    maxLines = 1
    ellipsize = TextUtils.TruncateAt.END
}

/** The listing's search (ListingSearchCallback): names of the whole kind; blank shows the category again. */
fun listingSearch(query: Ref.ObjectRef<String>, items: List<MediaItem>, status: TextView, rv: RecyclerView, activity: MainActivity, shown: Ref.ObjectRef<List<MediaItem>>, text: String) {
    query.element = text
    // A search covers all visible items of the kind, not just the chosen category; a blank text
    // returns to shown, the category in its current order.
    val list = if (text.isBlank()) shown.element else items.filter { matchesQuery(it.name, text) }
    // The previous adapter's preview is kept, so live results still preview on focus and play into
    // it; for films and series it stays null.
    rv.adapter = ItemRowAdapter(activity, list, (rv.adapter as? ItemRowAdapter)?.preview)
    // A blank search empties the text so the category line in the hint shows again. For example,
    // two matches read "2 resultados".
    status.text = when {
        text.isBlank() -> ""
        list.isEmpty() -> "Nenhum resultado"
        list.size == 1 -> "1 resultado"
        else -> "${list.size} resultados"
    }
}

/** The sort button (ListingSortClick): alphabetical or recent first, kept per kind. */
fun listingSort(
    state: MainActivity.ListingState, alphabeticalLabel: String, recentLabel: String, kind: MediaKind,
    categories: List<Category>, categoryButtons: List<Button>, status: TextView, items: List<MediaItem>, title: String,
    search: TextView, todos: Button, groups: List<List<MediaItem>>, rv: RecyclerView, preview: LiveChannelPreview,
    activity: MainActivity, shown: Ref.ObjectRef<List<MediaItem>>, query: Ref.ObjectRef<String>, catalog: Catalog, emptyText: String, view: View,
) {
    // The stored choice is flipped before anything else, so the relabelling and listingRender both
    // use the new order.
    val alphabetical = !AppPrefs.alphabeticalCatalog(kind)
    AppPrefs.setAlphabeticalCatalog(kind, alphabetical)
    (view as TextView).text = if (alphabetical) alphabeticalLabel else recentLabel
    listingRender(activity, kind, catalog, state, categories, categoryButtons, items, groups, title, emptyText, status, search, todos, rv, preview, shown, query)
}

/** The category switch (ListingCategoryClick) of Todos and each category: the clicked one's tag is its id. */
fun listingCategorySwitch(
    activity: MainActivity, kind: MediaKind, rv: RecyclerView, todos: Button, categories: List<Category>,
    categoryButtons: List<Button>, state: MainActivity.ListingState, status: TextView, items: List<MediaItem>, title: String,
    search: TextView, groups: List<List<MediaItem>>, preview: LiveChannelPreview, shown: Ref.ObjectRef<List<MediaItem>>, query: Ref.ObjectRef<String>,
    catalog: Catalog, emptyText: String, view: View,
) {
    state.categoryId = view.tag as String
    listingRender(activity, kind, catalog, state, categories, categoryButtons, items, groups, title, emptyText, status, search, todos, rv, preview, shown, query)
}

/**
 * Shows the chosen category ("" = all the kind's items) in the kind's order: a search in progress
 * is cleared, the category is marked, and for live its first channel goes to the preview.
 */
private fun listingRender(
    activity: MainActivity, kind: MediaKind, catalog: Catalog, state: MainActivity.ListingState,
    categories: List<Category>, categoryButtons: List<Button>, items: List<MediaItem>, groups: List<List<MediaItem>>, title: String, emptyText: String,
    status: TextView, search: TextView, todos: Button, rv: RecyclerView, preview: LiveChannelPreview,
    shown: Ref.ObjectRef<List<MediaItem>>, query: Ref.ObjectRef<String>,
) {
    // Only a search in progress is cleared. The adapter and status hint set below are the ones
    // left showing.
    if (query.element.isNotEmpty()) search.text = ""
    // -1 for "" or an unknown id, which shows all the kind's items.
    val index = categories.indexOfFirst { it.id == state.categoryId }
    val base = if (index < 0) items else groups[index]
    val list = if (AppPrefs.alphabeticalCatalog(kind)) CatalogOrder.alphabetical(base) else CatalogOrder.recentFirst(base)
    // Stored so that clearing a later search returns to this list in this order.
    shown.element = list
    rv.adapter = ItemRowAdapter(activity, list, preview.takeIf { kind == MediaKind.LIVE })
    // For example, "Filmes › Drama (12)". An empty list shows the kind's empty text instead.
    val line = if (list.isEmpty()) emptyText else "$title › ${if (index < 0) "Todos" else categories[index].name} (${list.size})"
    // Set as the hint so a search's count, written as text, covers it and reveals it again when
    // cleared.
    status.hint = line
    todos.isSelected = index < 0
    categoryButtons.forEach { button -> button.isSelected = button.tag == state.categoryId }
    // The first channel is previewed at once, before any row gets focus.
    if (kind == MediaKind.LIVE) list.firstOrNull()?.let { preview.select(catalog, it) }
}

/**
 * Rows of items (listing, search, favorites): logo, name, a label (quality for channels; with
 * kindLabels the kind for films and series, else their year) and the favourite star. A click
 * opens the item; with a preview, focus previews a channel and a click plays it.
 */
internal class ItemRowAdapter(
    private val activity: MainActivity,
    val items: List<MediaItem>,
    val preview: LiveChannelPreview? = null,
    private val kindLabels: Boolean = false,
    private val onStar: ((Int) -> Unit)? = null,
) : RecyclerView.Adapter<ItemRowAdapter.Holder>() {
    class Holder(row: LinearLayout, val body: LinearLayout, val logo: ImageView, val name: TextView, val label: TextView, val star: View) :
        RecyclerView.ViewHolder(row)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = itemRow(parent.context)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Extra channels count as live for the label and for playing in the preview.
        val live = item.kind == MediaKind.LIVE || item.kind == MediaKind.EXTRA
        holder.name.text = item.name
        holder.body.contentDescription = item.name
        // Channels show Quality.shortLabel of their name. With kindLabels, films read "FILME" and
        // any other item "SÉRIE"; without it, the item's year.
        holder.label.text = when {
            live -> Quality.shortLabel(item.name)
            kindLabels -> if (item.kind == MediaKind.VOD) "FILME" else "SÉRIE"
            else -> item.year
        }
        ImageLoader.load(activity.lifecycleScope, holder.logo, item.logo)
        holder.body.setOnClickListener { if (preview != null && live) activity.playLive(item, preview) else activity.openItem(item) }
        // Focus previews only when this adapter has a preview and the catalog is loaded.
        holder.body.setOnFocusChangeListener { _, focused -> if (focused) activity.catalog?.let { preview?.select(it, item) } }
        // Read at every bind, so a recycled row shows the right item's star.
        holder.star.isSelected = AppPrefs.isFavorite(activity.favoriteKey(item))
        holder.star.contentDescription = "Favorito: ${item.name}"
        holder.star.setOnClickListener { star ->
            val at = holder.bindingAdapterPosition
            when {
                // With no onStar the star toggles in place and shows the state toggleFavorite
                // returns.
                onStar == null -> star.isSelected = AppPrefs.toggleFavorite(activity.favoriteKey(item))
                at != RecyclerView.NO_POSITION -> onStar.invoke(at)
            }
        }
    }
}

private fun itemRow(c: Context): ItemRowAdapter.Holder {
    val logo = ImageView(c).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    val name = UiKit.title(c, "", 14f).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    val label = UiKit.muted(c, "", 11f).apply { setTextColor(0xFFE8BD51.toInt()) }
    val body = LinearLayout(c).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(UiKit.dp(c, 12), UiKit.dp(c, 4), UiKit.dp(c, 12), UiKit.dp(c, 4))
        addView(logo, LinearLayout.LayoutParams(UiKit.dp(c, 40), UiKit.dp(c, 32)).apply { rightMargin = UiKit.dp(c, 10) })
        addView(name, LinearLayout.LayoutParams(0, -2, 1f))
        addView(label, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = UiKit.dp(c, 8) })
    }
    UiKit.focusCard(body)
    // The star sits beside the row's body, so D-pad right reaches it.
    val star = View(c).apply {
        tag = "favorite_view"
        background = FavoriteStarDrawable(c.resources.displayMetrics.density)
        isFocusable = true
        isFocusableInTouchMode = true
    }
    val row = LinearLayout(c).apply {
        gravity = Gravity.CENTER_VERTICAL
        // Each row is 50 dp tall, which leaves room for the 44 dp star.
        layoutParams = RecyclerView.LayoutParams(-1, UiKit.dp(c, 50))
        addView(body, LinearLayout.LayoutParams(0, -1, 1f))
        addView(star, LinearLayout.LayoutParams(UiKit.dp(c, 44), UiKit.dp(c, 44)).apply { leftMargin = UiKit.dp(c, 4) })
    }
    return ItemRowAdapter.Holder(row, body, logo, name, label, star)
}
