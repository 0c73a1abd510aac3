/*
 * Plays a PlayerSpec, passed as JSON in the intent, full screen with ExoPlayer. The player exists
 * from onStart to onStop: startPlayer builds it with the buffer and language preferences and calls
 * play, and releasePlayer saves progress and the resume point before freeing it. play walks
 * spec.sources from a given index and skips sources whose media cannot be built. handleError
 * either schedules a retry of the same live source through LiveRecoveryPolicy or moves on to the
 * next source. A ten-second tick saves film and episode progress or lets the live recovery policy
 * reset, and each state change is sent to TelemetryManager once.
 */
package com.raldenia.plus

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.google.gson.Gson

import java.util.Locale

/**
 * Reproduz as fontes do pedido em tela cheia com o ExoPlayer, tentando a fonte seguinte quando
 * uma falha, guarda o progresso de filmes e episódios e informa o estado à telemetria.
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * Null while the activity is stopped; most handlers return early on null.
     */
    internal var player: ExoPlayer? = null
    /**
     * Index into spec.sources of the source in use. It is kept across onStop and onStart, so a
     * restart resumes on the same source.
     */
    internal var sourceIndex = 0

    private lateinit var spec: PlayerSpec
    private lateinit var playerView: PlayerView
    private lateinit var message: TextView
    private lateinit var menuRow: LinearLayout
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Tracks live retry delays for each source; reset when a new player starts or the user picks a
     * source.
     */
    private val recovery = LiveRecoveryPolicy()
    /**
     * Whether the current source has started playing; passed to shouldReconnect and cleared when
     * play switches to a different source.
     */
    private var hasPlayed = false
    /**
     * Starts as the spec's position; releasePlayer then replaces it for films and episodes, and
     * the next startPlayer resumes there.
     */
    private var resumePositionMs = 0L
    /**
     * The last state sent to telemetry; empty means none has been sent since the last stop.
     */
    private var reportedState = ""

    /**
     * Live and extra channels start without a position and get reconnect handling instead of
     * moving straight to the next source.
     */
    private val isLive get() = spec.kind == MediaKind.LIVE || spec.kind == MediaKind.EXTRA

    // Films and episodes only; PlayVodLauncher reads "vod:<id>", SeriesDetail matches spec.seriesId.
    private val progressKey: String?
        get() = when (spec.kind) {
            MediaKind.VOD -> "vod:${spec.mediaId}"
            // Example: mediaId 12 with seriesId 7 gives the key ep:7:12.
            MediaKind.EPISODE -> "ep:${spec.seriesId}:${spec.mediaId}"
            else -> null
        }

    /**
     * Replays the current source from 0; handleError schedules this for live reconnects.
     */
    private val retry = Runnable { play(sourceIndex, 0L) }

    /**
     * Reposts itself every TICK_MS until releasePlayer clears the handler's callbacks.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (isLive) {
                // For live playback, every tick hands the policy the current clock, so it can
                // clear retry counts once playback has held; the policy decides what counts as
                // stable.
                recovery.resetAfterStablePlayback(SystemClock.elapsedRealtime())
            } else if (player?.isPlaying == true) {
                saveProgress()
            }
            handler.postDelayed(this, TICK_MS)
        }
    }

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            recovery.onPlayingChanged(isPlaying, SystemClock.elapsedRealtime())
            // Pausing or stalling saves progress at once instead of waiting for the next tick.
            if (isPlaying) hasPlayed = true else saveProgress()
            reportState()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // At the end, saveProgress removes the entry, because STATE_ENDED counts as watched.
            if (playbackState == Player.STATE_ENDED) saveProgress()
            reportState()
        }

        override fun onPlayerError(error: PlaybackException) = handleError(error)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or malformed extra, or one without sources, closes the screen.
        val parsedSpec = runCatching {
            Gson().fromJson(intent.getStringExtra(EXTRA_PLAYER_SPEC), PlayerSpec::class.java)
        }.getOrNull()
        if (parsedSpec?.kind == null || parsedSpec.sources.isNullOrEmpty()) {
            finish()
            return
        }
        spec = parsedSpec
        // A negative start position is clamped to 0.
        resumePositionMs = parsedSpec.startPositionMs.coerceAtLeast(0L)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Fullscreen, with navigation hidden in sticky immersive mode, so the system bars appear
        // only briefly after a swipe.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        playerView = PlayerView(this).apply {
            isFocusable = true
            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        }
        root.addView(playerView, FrameLayout.LayoutParams(-1, -1))

        message = UiKit.muted(this, "", 16f).apply {
            tag = "player_message"
            gravity = Gravity.CENTER
            visibility = View.GONE
            setTextColor(0xFFF4EDD9.toInt())
            setPadding(UiKit.dp(context, 24), UiKit.dp(context, 12), UiKit.dp(context, 24), UiKit.dp(context, 12))
        }
        root.addView(message, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))

        // The row shows and hides with the player's controls, above them.
        menuRow = LinearLayout(this).apply {
            visibility = View.GONE
            setPadding(UiKit.dp(context, 24), UiKit.dp(context, 20), UiKit.dp(context, 24), 0)
        }
        listOf(
            "FONTE" to { chooseSource() },
            "ÁUDIO" to { chooseTrack(C.TRACK_TYPE_AUDIO, "Áudio") },
            "LEGENDAS" to { chooseTrack(C.TRACK_TYPE_TEXT, "Legendas") },
        ).forEach { (label, action) ->
            menuRow.addView(
                UiKit.button(this, label).apply { setOnClickListener { action() } },
                LinearLayout.LayoutParams(UiKit.dp(this, 130), UiKit.dp(this, 44)).apply {
                    marginStart = UiKit.dp(this@PlayerActivity, 8)
                },
            )
        }
        root.addView(menuRow, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
        // When the controls hide while a row button has focus, focus returns to the player view,
        // so key presses do not land on a hidden view.
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            if (visibility != View.VISIBLE && menuRow.hasFocus()) playerView.requestFocus()
            menuRow.visibility = if (visibility == View.VISIBLE) View.VISIBLE else View.GONE
        })
        setContentView(root)
        playerView.requestFocus()
    }

    private fun startPlayer() {
        // Guards against repeated onStart calls and against an onCreate that finished early
        // without setting spec.
        if (player != null || !::spec.isInitialized) return
        val loadControl = DefaultLoadControl.Builder().apply {
            // High buffer: at least 60s and at most 180s buffered, 2.5s needed to start and 5s to
            // resume after a rebuffer.
            if (AppPrefs.highBuffer) setBufferDurationsMs(60_000, 180_000, 2_500, 5_000)
        }.build()
        val exo = ExoPlayer.Builder(this, PlaybackMediaFactory.renderers(this, spec.sources))
            .setLoadControl(loadControl)
            .build()
        // A single language preference sets both the preferred audio language and the preferred
        // subtitle language.
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage(AppPrefs.language)
            .setPreferredTextLanguage(AppPrefs.language)
            .build()
        exo.addListener(listener)
        player = exo
        playerView.player = exo
        recovery.reset()
        // Resumes at sourceIndex and resumePositionMs, which releasePlayer left from the last
        // stop.
        play(sourceIndex, resumePositionMs)
        // The first tick runs TICK_MS after start.
        handler.postDelayed(tick, TICK_MS)
    }

    /** Plays the first source from index on that builds; when none is left the screen says so. */
    private fun play(index: Int, positionMs: Long) {
        // Cancels any pending reconnect, so it cannot restart a source after this call has chosen
        // one.
        handler.removeCallbacks(retry)
        val exo = player ?: return
        for (next in index until spec.sources.size) {
            // A source whose media fails to build, or throws while building, is skipped. Example:
            // with three sources and index 1, if source 1 fails then source 2 is tried, and if
            // both fail the loop ends.
            val media = runCatching { PlaybackMediaFactory.create(this, spec.sources[next], isLive) }.getOrNull()
                ?: continue
            // hasPlayed is reset only when a different source is picked, so reconnects on the same
            // source keep it.
            if (next != sourceIndex) hasPlayed = false
            sourceIndex = next
            showMessage("")
            // Live media starts at its default position; other media start at positionMs.
            if (isLive) exo.setMediaSource(media) else exo.setMediaSource(media, positionMs)
            exo.prepare()
            exo.playWhenReady = true
            return
        }
        // With no source left, playback stops, telemetry gets erro and the message stays on
        // screen.
        exo.stop()
        report("erro")
        showMessage("Não foi possível reproduzir este conteúdo.")
    }

    internal fun handleError(error: PlaybackException) {
        val exo = player ?: return
        if (isLive) {
            // The HTTP status is read only when the cause is a bad response code; otherwise it is
            // null.
            val status = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
            if (LiveRecoveryPolicy.shouldReconnect(error.errorCode, status, hasPlayed)) {
                // Null means this source has used up its retries.
                val delay = recovery.nextRetryDelayMs(sourceIndex)
                if (delay != null) {
                    handler.removeCallbacks(retry)
                    handler.postDelayed(retry, delay)
                    return
                }
            }
            // Reached when a reconnect is not advised or the source's retries are used up.
            play(sourceIndex + 1, 0L)
        } else {
            // Films and episodes carry the current position over to the next source.
            play(sourceIndex + 1, exo.currentPosition)
        }
    }

    private fun saveProgress() {
        val exo = player ?: return
        val key = progressKey ?: return
        val duration = exo.duration
        // An unknown or zero duration, as before the media is ready, saves nothing.
        if (duration == C.TIME_UNSET || duration <= 0) return
        val position = exo.currentPosition
        // The last 5% counts as watched.
        if (exo.playbackState == Player.STATE_ENDED || position >= duration * 0.95) {
            // Example: with a duration of 100 minutes, stopping at 96 minutes is past 95, so the
            // entry is removed and the item no longer resumes.
            AppPrefs.removeProgress(key)
        } else {
            AppPrefs.saveProgress(ProgressEntry(key, spec, position, duration, System.currentTimeMillis()))
        }
    }

    private fun chooseSource() {
        // A choice can cover several source indices, and picking it starts playback at the first
        // of them.
        val choices = Quality.sourceChoices(spec.sources)
        val selected = choices.indexOfFirst { sourceIndex in it.sourceIndices }
        TvDialogs.choices(this, "Fonte", choices.map { it.label }, selected) { which ->
            recovery.reset()
            // The reset gives the picked source fresh retries. Live restarts at 0; films and
            // episodes keep the current position, or 0 when there is no player.
            play(choices[which].sourceIndices.first(), if (isLive) 0L else player?.currentPosition ?: 0L)
        }
    }

    private fun chooseTrack(type: Int, title: String) {
        val exo = player ?: return
        val choices = mutableListOf<Choice>()
        // Subtitles get an off entry with no group at position 0; audio has none.
        if (type == C.TRACK_TYPE_TEXT) choices += Choice("Desligado", null, -1)
        exo.currentTracks.groups.filter { it.type == type }.forEach { group ->
            for (i in 0 until group.length) {
                if (group.isTrackSupported(i)) {
                    // The number counts only real tracks, so even after the off entry the first
                    // unlabelled subtitle is Faixa 1.
                    choices += Choice(trackLabel(group.getTrackFormat(i), choices.count { it.group != null } + 1), group, i)
                }
            }
        }
        // Shown when only the off entry, or nothing at all, was collected.
        if (choices.none { it.group != null }) {
            Toast.makeText(this, "Nenhuma faixa disponível", Toast.LENGTH_SHORT).show()
            return
        }
        val selected = choices.indexOfFirst { it.group?.isTrackSelected(it.index) == true }
            .let { if (it < 0 && type == C.TRACK_TYPE_TEXT) 0 else it }
        TvDialogs.choices(this, title, choices.map { it.label }, selected) { which ->
            val current = player ?: return@choices
            val choice = choices[which]
            val builder = current.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(type)
                .setTrackTypeDisabled(type, choice.group == null)
            choice.group?.let { builder.setOverrideForType(TrackSelectionOverride(it.mediaTrackGroup, choice.index)) }
            current.trackSelectionParameters = builder.build()
        }
    }

    /**
     * Uses the format's label first, then the language name in Brazilian Portuguese with its first
     * letter capitalised, so a track tagged en shows as Inglês. A blank display name falls back to
     * the code itself.
     */
    private fun trackLabel(format: Format, number: Int): String =
        format.label
            ?: format.language?.let { code ->
                Locale.forLanguageTag(code).getDisplayLanguage(PT_BR)
                    .ifBlank { code }
                    .replaceFirstChar { it.uppercase(PT_BR) }
            }
            ?: "Faixa $number"

    private fun showMessage(text: String) {
        message.text = text
        // Blank text hides the box, so showMessage("") clears it.
        message.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }

    private fun reportState() {
        val exo = player ?: return
        when {
            exo.isPlaying -> "reproduzindo"
            exo.playbackState == Player.STATE_BUFFERING -> "carregando"
            // Ready but not playing, and ended, are both reported as paused; idle sends nothing.
            exo.playbackState == Player.STATE_READY || exo.playbackState == Player.STATE_ENDED -> "pausado"
            else -> null
        }?.let { report(it) }
    }

    private fun report(state: String) {
        // Sends only state changes. onStop clears reportedState so the first state after a restart
        // is sent again.
        if (state == reportedState) return
        reportedState = state
        TelemetryManager.content(
            this,
            state,
            spec.kind.name.lowercase(Locale.ROOT),
            spec.title,
            spec.serverSlot,
            false,
        )
    }

    private fun releasePlayer() {
        val exo = player ?: return
        saveProgress()
        // Live playback keeps no resume point; films and episodes keep where they stopped for the
        // next onStart.
        if (!isLive) resumePositionMs = exo.currentPosition
        // Stops the tick and any pending retry.
        handler.removeCallbacksAndMessages(null)
        playerView.player = null
        exo.release()
        player = null
    }

    override fun onStart() {
        super.onStart()
        TelemetryManager.activityStart(this)
        startPlayer()
    }

    override fun onPause() {
        saveProgress()
        super.onPause()
    }

    override fun onStop() {
        releasePlayer()
        reportedState = ""
        TelemetryManager.navigating(this)
        TelemetryManager.activityStop()
        super.onStop()
    }

    override fun onDestroy() {
        // releasePlayer returns at once if onStop has already released the player.
        releasePlayer()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    @Deprecated("Legacy Android TV back handling")
    override fun onBackPressed() {
        // Back hides the controls first, and only a second press closes the screen.
        if (player != null && playerView.isControllerFullyVisible) playerView.hideController() else finish()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (player == null) return super.dispatchKeyEvent(event)
        val code = event.keyCode
        val ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
        // MENU always, and OK only while the controls are hidden, shows the controls and is
        // consumed. MENU also focuses FONTE, the first button in the row.
        if (code == KeyEvent.KEYCODE_MENU || (ok && !playerView.isControllerFullyVisible)) {
            // Acts on key down only; the matching key up is still consumed, so it does not reach
            // the player view.
            if (event.action == KeyEvent.ACTION_DOWN) {
                playerView.showController()
                if (code == KeyEvent.KEYCODE_MENU) menuRow.getChildAt(0).requestFocus()
            }
            return true
        }
        // Keys used in the row keep the controls, and so the row, on screen.
        if (menuRow.hasFocus()) playerView.showController()
        return super.dispatchKeyEvent(event)
    }

    private companion object {
        private const val EXTRA_PLAYER_SPEC = "player_spec"
        /**
         * Ten seconds between ticks.
         */
        private const val TICK_MS = 10_000L
        private val PT_BR: Locale = Locale.forLanguageTag("pt-BR")
    }
}
