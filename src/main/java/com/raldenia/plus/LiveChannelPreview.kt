/*
 * Shows a muted live preview of the selected live or extra channel, with its logo, current and
 * next guide entries, and a full-screen button below. select resets the panel, then after a 350 ms
 * debounce works out the candidate stream URLs. It plays them in order in one reused ExoPlayer and
 * polls guide entries from the repository. A generation counter rises on every new selection and
 * on release, is written into each player media id, and is checked by coroutines and listeners, so
 * callbacks from earlier selections do nothing. The URL that reached playing or ready state is
 * kept for successfulSourceFor, and release, also run on detach, cancels the scope and frees the
 * player.
 */
package com.raldenia.plus

import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Muted preview player for the selected live channel. */
class LiveChannelPreview(
  private val activity: AppCompatActivity,
  private val repo: CatalogRepository,
  private val onPlay: (MediaItem) -> Unit
) : LinearLayout(activity) {
  /**
   * Has no controls and blocks focus, so D-pad navigation skips the video; the ExoPlayer is
   * attached in startSource only when the first source starts.
   */
  private val video = PlayerView(activity).apply {
    useController = false
    isFocusable = false
    isFocusableInTouchMode = false
    descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    setBackgroundColor(Color.BLACK)
    setShutterBackgroundColor(Color.BLACK)
    setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
  }
  /**
   * Sits over the video in the same frame and carries loading and error messages; only the playing
   * branch of updatePlaybackState hides it, and showOverlay shows it again.
   */
  private val overlay = UiKit.muted(activity, "Selecione um canal para ver a prévia", 13f).apply {
    gravity = Gravity.CENTER
    setPadding(dp(14), dp(10), dp(14), dp(10))
    setBackgroundColor(0xB8000000.toInt())
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
  }
  private val logo = ImageView(activity).apply {
    scaleType = ImageView.ScaleType.FIT_CENTER
    setPadding(dp(5), dp(5), dp(5), dp(5))
    background = UiKit.bg(0xFF181611.toInt(), 7, 0xFF635128.toInt(), 1, activity)
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
  }
  private val channelName = UiKit.title(activity, "Selecione um canal", 16f).apply {
    setPadding(0, 0, 0, dp(3))
  }
  private val status = UiKit.muted(activity, "PRÉVIA", 10f).apply {
    setTextColor(0xFFE8BD51.toInt())
  }
  private val programme = UiKit.title(activity, "", 13f)
  private val programmeTime = UiKit.muted(activity, "", 11f).apply {
    setTextColor(0xFFE8BD51.toInt())
  }
  private val nextProgramme = UiKit.title(activity, "", 13f)
  private val nextProgrammeTime = UiKit.muted(activity, "", 11f).apply {
    setTextColor(0xFFE8BD51.toInt())
  }
  private val description =
    UiKit.muted(activity, "A programação será exibida quando informada pela lista.", 12f)
  /**
   * Stays disabled until a selection arrives. A click hands the current selected item to onPlay
   * and does nothing when none is set. The generated id is used for focus links with
   * informationScroll.
   */
  val fullScreenButton: Button = UiKit.button(activity, "Assistir em tela cheia", true).apply {
    id = View.generateViewId()
    isEnabled = false
    setOnClickListener { selected?.let { item -> onPlay(item) } }
  }
  /**
   * Assigned in init, before select or any other member can touch it.
   */
  private lateinit var informationScroll: ScrollView

  private var player: ExoPlayer? = null
  private var selected: MediaItem? = null
  /**
   * Composite key of the current selection; select returns early when the key is unchanged.
   * release empties it so the same channel can be chosen again.
   */
  private var selectedKey = ""
  /**
   * Candidate URLs in the order they are tried; sourceIndex moves forward on each player error.
   */
  private var sources: List<String> = emptyList()
  private var sourceIndex = 0
  /**
   * Each select and release increments this value. The token captured by select is compared
   * against it, and the player media id holds its string form.
   */
  private var generation = 0
  private var selectionJob: Job? = null
  private var epgJob: Job? = null
  /**
   * It is a var because release cancels the scope and the next select builds a fresh one;
   * Main.immediate keeps every view update on the main thread.
   */
  private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private var failed = false
  private var released = false
  /**
   * These three fields record the last selection whose stream reached playing or ready, and
   * successfulSourceFor reads them.
   */
  private var successfulItem: MediaItem? = null
  private var successfulSource: String? = null
  private var successfulSelectionKey = ""

  init {
    orientation = VERTICAL
    clipChildren = false
    clipToPadding = false
    setPadding(dp(12), dp(10), dp(12), dp(10))
    background = UiKit.bg(0xE80E0D0B.toInt(), 10, 0xFF5B4620.toInt(), 1, activity)

    // Height is 16:9 of the given width, capped at 42% of screen height and at least 1. For
    // example, a width of 1000 gives 562, but on a screen 1080 high the cap is 453, so the frame
    // becomes 453.
    val videoFrame = object : FrameLayout(activity) {
      override fun onMeasure(width: Int, height: Int) {
        val measuredWidth = MeasureSpec.getSize(width)
        val screenHeight = resources.displayMetrics.heightPixels
        val preferredHeight = (measuredWidth * 9 / 16).coerceAtMost((screenHeight * .42f).toInt())
          .coerceAtLeast(1)
        super.onMeasure(
          width,
          MeasureSpec.makeMeasureSpec(preferredHeight, MeasureSpec.EXACTLY)
        )
      }
    }.apply {
      background = UiKit.bg(Color.BLACK, 8, 0xFFB68D36.toInt(), 1, activity)
      setPadding(dp(1), dp(1), dp(1), dp(1))
      clipToOutline = true
      addView(video, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      ))
      addView(this@LiveChannelPreview.overlay, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      ))
    }
    addView(videoFrame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

    val hero = LinearLayout(activity).apply {
      orientation = VERTICAL
      setPadding(dp(10), dp(10), dp(10), dp(10))
      background = HomeSurfaceDrawable(resources.displayMetrics.density, 0f)
      // Lets the hero panel draw focused or pressed states taken from its children, such as the
      // focusable scroll view.
      setAddStatesFromChildren(true)
      clipChildren = true
      clipToPadding = true
    }
    hero.addView(LinearLayout(activity).apply {
      gravity = Gravity.CENTER_VERTICAL
      addView(logo, LinearLayout.LayoutParams(dp(45), dp(45)).apply {
        rightMargin = dp(10)
      })
      addView(LinearLayout(activity).apply {
        orientation = VERTICAL
        addView(channelName)
        addView(status)
      }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    hero.addView(View(activity).apply { setBackgroundColor(0xFF40351E.toInt()) }, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      dp(1)
    ).apply {
      topMargin = dp(7)
      bottomMargin = dp(5)
    })
    val information = LinearLayout(activity).apply {
      orientation = VERTICAL
      setPadding(0, dp(2), 0, dp(5))
      addView(programmeTime)
      addView(programme)
      addView(nextProgrammeTime, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        topMargin = dp(8)
      })
      addView(nextProgramme)
      addView(description, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        topMargin = dp(7)
      })
    }
    informationScroll = ScrollView(activity).apply {
      id = View.generateViewId()
      isFillViewport = false
      isVerticalScrollBarEnabled = true
      isFocusable = true
      isFocusableInTouchMode = true
      clipChildren = true
      clipToPadding = true
      setPadding(dp(1), dp(2), dp(3), dp(5))
      nextFocusDownId = fullScreenButton.id
      addView(information, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
      ))
    }
    fullScreenButton.nextFocusUpId = informationScroll.id
    hero.addView(
      informationScroll,
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
    )
    // Weight 1 with zero height gives the hero panel whatever height the video and button leave.
    addView(hero, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(8) })
    addView(fullScreenButton, LayoutParams(LayoutParams.MATCH_PARENT, dp(44)).apply {
      topMargin = dp(8)
    })
  }

  /** Debounced selection of a live or extra channel for the mini-player. */
  fun select(catalog: Catalog, item: MediaItem) {
    // Other kinds are ignored and leave the current preview untouched.
    if (item.kind != MediaKind.LIVE && item.kind != MediaKind.EXTRA) return
    // The old scope was cancelled by release, so a new one is needed before launching anything.
    if (released) {
      released = false
      scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }
    // Server slot and link are part of the key, so the same item id from another server counts as
    // a new selection.
    val key = "${catalog.server.slot}|${catalog.server.link}|${item.kind}|${item.id}|${item.url}"
    if (key == selectedKey) return
    // The recorded successful source survives only when the exact same selection is made again.
    if (key != successfulSelectionKey) {
      successfulItem = null
      successfulSource = null
      successfulSelectionKey = ""
    }
    selectedKey = key
    // The captured token goes stale as soon as another select or release bumps generation.
    val token = ++generation
    selectionJob?.cancel()
    epgJob?.cancel()
    sources = emptyList()
    // Playback stops at once so the previous channel does not keep running during the debounce.
    player?.stop()
    player?.clearMediaItems()
    selected = item
    failed = false

    channelName.text = item.name
    channelName.contentDescription = item.name
    logo.visibility = if (item.logo.isBlank()) View.GONE else View.VISIBLE
    ImageLoader.load(scope, logo, item.logo)
    fullScreenButton.isEnabled = true
    fullScreenButton.contentDescription = "Assistir ${item.name} em tela cheia"
    status.text = "PRÉVIA"
    showOverlay("Carregando prévia…")
    programme.text = ""
    programmeTime.text = ""
    nextProgramme.text = ""
    nextProgrammeTime.text = ""
    programme.visibility = View.GONE
    programmeTime.visibility = View.GONE
    nextProgramme.visibility = View.GONE
    nextProgrammeTime.visibility = View.GONE
    description.visibility = View.VISIBLE
    description.text = "Buscando programação…"
    informationScroll.scrollTo(0, 0)

    // Rapid selections cancel the previous job during the 350 ms delay, so only the last selection
    // fetches sources and the guide. The guide loads after playback starts or after the
    // unavailable message is shown.
    selectionJob = scope.launch {
      delay(350)
      if (released || token != generation) return@launch
      sources = sourcesFor(catalog, item)
      sourceIndex = 0
      if (sources.isEmpty()) {
        // Web-page URLs are filtered out of sources, so for them the panel only points to the
        // full-screen button.
        status.text = if (isWebPage(item.url)) "ASSISTIR EM TELA CHEIA" else "PRÉVIA INDISPONÍVEL"
        showOverlay(
          if (isWebPage(item.url)) {
            "Selecione Assistir em tela cheia para abrir aqui no RaldeNia Plus"
          } else {
            "Prévia indisponível para esta fonte"
          }
        )
      } else {
        startSource(token)
      }
      loadProgramme(catalog, item, token)
    }
  }

  /**
   * Extra items use their own URL, Xtream catalogs ask the repository for a ts URL then an m3u8
   * URL, and other catalogs use the item URL. Only http or https URLs with a host that are not web
   * pages remain, duplicates are dropped, and the result may be empty.
   */
  private fun sourcesFor(catalog: Catalog, item: MediaItem): List<String> {
    val candidates = if (item.kind == MediaKind.EXTRA) {
      listOf(item.url)
    } else if (catalog.xtream != null) {
      listOf(repo.liveUrl(catalog, item, "ts"), repo.liveUrl(catalog, item, "m3u8"))
    } else {
      listOf(item.url)
    }
    return candidates.filter { url ->
      val uri = Uri.parse(url)
      (uri.scheme.equals("http", true) || uri.scheme.equals("https", true)) &&
        !uri.host.isNullOrBlank() && !isWebPage(url)
    }.distinct()
  }

  private fun startSource(token: Int) {
    if (released || token != generation) return
    val url = sources.getOrNull(sourceIndex) ?: return
    // The player is built once and reused for later selections. Its volume is 0 for a muted
    // preview, and its single listener is registered only at creation.
    val current = player ?: ExoPlayer.Builder(activity).build().also { exo ->
      player = exo
      exo.volume = 0f
      video.player = exo
      exo.addListener(object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) = updatePlaybackState()
        override fun onIsPlayingChanged(isPlaying: Boolean) = updatePlaybackState()
        override fun onPlayerError(error: PlaybackException) {
          // Errors from a media item of an earlier generation are ignored.
          if (released || exo.currentMediaItem?.mediaId != generation.toString()) return
          // Falls back through the sources. With ts and m3u8, a ts error moves to index 1; an m3u8
          // error then sets failed.
          if (sourceIndex + 1 < sources.size) {
            sourceIndex++
            startSource(generation)
          } else {
            failed = true
            updatePlaybackState()
          }
        }
      })
    }
    failed = false
    showOverlay("Carregando prévia…")
    // The media id carries the token so the listener and updatePlaybackState can tell current
    // items from stale ones.
    current.setMediaItem(
      androidx.media3.common.MediaItem.Builder().setMediaId(token.toString()).setUri(url).build()
    )
    current.prepare()
    current.playWhenReady = true
  }

  private fun updatePlaybackState() {
    val exo = player ?: return
    // State changes for stale media items or after release are ignored.
    if (released || exo.currentMediaItem?.mediaId != generation.toString()) return
    // A source counts as successful once it is playing or ready without failure, and it is
    // recorded along with the selection key it belongs to.
    if (!failed && (exo.isPlaying || exo.playbackState == Player.STATE_READY)) {
      exo.currentMediaItem?.localConfiguration?.uri?.toString()?.let { url ->
        successfulItem = selected
        successfulSource = url
        successfulSelectionKey = selectedKey
      }
    }
    when {
      // Failure is checked first so it wins over any player state; ready but paused falls through
      // to the connecting branch.
      failed -> {
        status.text = "PRÉVIA INDISPONÍVEL"
        showOverlay("Não foi possível carregar a prévia")
      }
      exo.isPlaying -> {
        status.text = "● AO VIVO"
        overlay.visibility = View.GONE
      }
      exo.playbackState == Player.STATE_ENDED -> {
        status.text = "PRÉVIA ENCERRADA"
        showOverlay("Transmissão encerrada")
      }
      else -> {
        status.text = "CONECTANDO…"
        showOverlay("Carregando prévia…")
      }
    }
  }

  private fun loadProgramme(catalog: Catalog, item: MediaItem, token: Int) {
    epgJob?.cancel()
    if (item.kind == MediaKind.EXTRA) {
      description.text = "Programação não informada por esta lista."
      return
    }
    // Without Xtream access or guide URLs there is no guide to fetch, so no polling starts.
    if (catalog.xtream == null && catalog.epgUrls.orEmpty().isEmpty()) {
      description.text = "Programação não informada por esta lista."
      return
    }
    epgJob = scope.launch {
      // Polls again after each wait until the selection changes, the panel is released or the job
      // is cancelled.
      while (isActive && !released && generation == token) {
        // Entries without a positive start time are dropped, and the rest are sorted by start so
        // firstOrNull finds the earliest match.
        val items = repo.epg(catalog, item.id, 12)
          .filter { it.startMs > 0 }
          .sortedBy { it.startMs }
        // Checked again after the fetch, since the selection may have changed while it ran.
        if (!isActive || released || generation != token) return@launch
        val now = System.currentTimeMillis()
        val current = items.firstOrNull {
          it.startMs > 0 && it.startMs <= now && it.endMs > now
        }
        // The next entry must start in the future and not before the current one ends, which skips
        // entries overlapping the current programme.
        val next = items.firstOrNull {
          it.startMs > now && (current == null || it.startMs >= current.endMs)
        }
        // The formatter is built on each pass and uses the device's default time zone.
        val timeFormat = SimpleDateFormat("HH:mm", Locale("pt", "BR"))
        programme.visibility = if (current != null) View.VISIBLE else View.GONE
        programmeTime.visibility = if (current != null) View.VISIBLE else View.GONE
        if (current == null) {
          description.text = "Programação atual não informada pela lista."
        } else {
          programme.text = current.title.ifBlank { "Programa atual" }
          programmeTime.text = "AGORA · ${timeRange(timeFormat, current)}"
          description.text = current.description
        }
        nextProgramme.visibility = if (next != null) View.VISIBLE else View.GONE
        nextProgrammeTime.visibility = if (next != null) View.VISIBLE else View.GONE
        if (next != null) {
          nextProgramme.text = next.title.ifBlank { "Próximo programa" }
          nextProgrammeTime.text = "A SEGUIR · ${timeRange(timeFormat, next)}"
        }
        description.visibility = if (description.text.isNullOrBlank()) View.GONE else View.VISIBLE
        // Waits until 1 s after the current entry ends, clamped to 30 s–5 min, or 2 min when
        // nothing is current. An entry ending in 10 s gives 11 000, raised to 30 000; one ending
        // in 20 min is capped at 300 000.
        val waitMs = current?.let { (it.endMs - now + 1_000).coerceIn(30_000, 300_000) }
          ?: 120_000L
        delay(waitMs)
      }
    }
  }

  /**
   * The end time is shown only when it is after the start, such as "14:00 — 15:30"; otherwise only
   * "14:00" appears.
   */
  private fun timeRange(format: SimpleDateFormat, entry: EpgItem): String {
    val start = format.format(Date(entry.startMs))
    return if (entry.endMs > entry.startMs) "$start — ${format.format(Date(entry.endMs))}" else start
  }

  private fun showOverlay(message: String) {
    overlay.text = message
    overlay.visibility = View.VISIBLE
  }

  private fun isWebPage(url: String): Boolean =
    WebMediaTarget.from(url) != null

  /** Returns the channel URL only for the selection the mini-player completed. */
  fun successfulSourceFor(item: MediaItem): String? {
    val ready = successfulItem ?: return null
    val url = successfulSource ?: return null
    return url.takeIf {
      ready.kind == item.kind && ready.id == item.id && ready.url == item.url
    }
  }

  /**
   * Repeated calls do nothing. Bumping generation stops guide loops and listener callbacks, and
   * the view is detached from the player before the player is released. A later select builds a
   * new scope and a new player.
   */
  fun release() {
    if (released) return
    released = true
    generation++
    selectionJob?.cancel()
    epgJob?.cancel()
    scope.cancel()
    video.player = null
    player?.release()
    player = null
    sources = emptyList()
    selectedKey = ""
    fullScreenButton.isEnabled = false
    status.text = "PRÉVIA"
  }

  /**
   * Detaching frees the player; if the view is attached again, select restarts everything.
   */
  override fun onDetachedFromWindow() {
    release()
    super.onDetachedFromWindow()
  }

  private fun dp(value: Int): Int = UiKit.dp(activity, value)
}
