/*
 * Plays a video bundled as a raw resource, full screen and without controls, on a black frame, and
 * reports once through onFinished whether it reached the end. resume builds a new ExoPlayer that
 * starts at savedPositionMs. pause stores the current position and releases the player, so resume
 * and pause can alternate with the host's lifecycle. finish is one-shot: it fires on STATE_ENDED
 * with true, and on a player error, the timeout or a build exception with false. After finish,
 * resume does nothing.
 */
package com.raldenia.plus

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * Reprodução do vídeo de abertura sem controles e com som. Termina ao fim do vídeo,
 * em caso de erro ou após o tempo limite.
 */
@SuppressLint("ViewConstructor")
class IntroVideoView(
    context: Context,
    initialPositionMs: Long = 0L,
    private val onFinished: (Boolean) -> Unit
) : FrameLayout(context) {

    /**
     * The player view is not focusable or clickable, so focus stays on this frame. The init block
     * requests focus for the frame.
     */
    private val video = PlayerView(context).apply {
        useController = false
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        setShutterBackgroundColor(Color.BLACK)
        isFocusable = false
        isClickable = false
    }
    private val loading = ProgressBar(context).apply { isFocusable = false }
    private val handler = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null
    private var finished = false
    private var savedPositionMs = initialPositionMs.coerceAtLeast(0L)
    private val timeout = Runnable { finish(false) }

    init {
        setBackgroundColor(Color.BLACK)
        isFocusableInTouchMode = true
        // -1 is MATCH_PARENT, so the video fills the frame in both directions.
        addView(video, LayoutParams(-1, -1))
        addView(loading, LayoutParams(UiKit.dp(context, 36), UiKit.dp(context, 36), Gravity.CENTER))
        requestFocus()
    }

    /**
     * While a player exists this returns its live position. After pause or finish it returns the
     * last saved position, so a host can hand it back as initialPositionMs.
     */
    val positionMs: Long
        get() = player?.currentPosition?.coerceAtLeast(0L) ?: savedPositionMs

    fun resume() {
        // Does nothing once finished, or if a player is already running, so calling it twice never
        // creates a second player.
        if (finished || player != null) return
        loading.visibility = VISIBLE
        try {
            // Decoder fallback lets playback try another decoder if the first one fails to
            // initialise.
            val renderers = DefaultRenderersFactory(context).setEnableDecoderFallback(true)
            ExoPlayer.Builder(context)
                .setRenderersFactory(renderers)
                .build()
                .also { built ->
                    player = built
                    video.player = built
                    built.repeatMode = Player.REPEAT_MODE_OFF
                    // Passing true lets ExoPlayer handle audio focus for this media usage.
                    built.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                            .build(),
                        true
                    )
                    built.addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            // Ignores callbacks from a player that pause has already detached, or
                            // any that arrive after finish.
                            if (player != built || finished) return
                            if (playbackState == Player.STATE_READY) loading.visibility = GONE
                            if (playbackState == Player.STATE_ENDED) finish(true)
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            if (player == built) finish(false)
                        }
                    })
                    val uri = Uri.parse("android.resource://${context.packageName}/${R.raw.intro_raldenia}")
                    built.setMediaItem(MediaItem.fromUri(uri), savedPositionMs)
                    built.prepare()
                    built.playWhenReady = true
                }
            // The 45 s limit restarts on each resume, because pause removes it. It limits a single
            // session, not the total time played.
            handler.postDelayed(timeout, 45_000L)
        } catch (e: Exception) {
            finish(false)
        }
    }

    fun pause() {
        handler.removeCallbacks(timeout)
        val old = player
        // Saves the position before releasing. For example, pausing at 12 300 ms makes the next
        // resume seek to 12 300.
        if (old != null) savedPositionMs = old.currentPosition.coerceAtLeast(0L)
        player = null
        video.player = null
        old?.release()
    }

    private fun finish(completed: Boolean) {
        // Guarantees that onFinished runs at most once. pause runs before the callback, so the
        // player is already released when the host reacts.
        if (finished) return
        finished = true
        pause()
        onFinished(completed)
    }

    /**
     * Releases the player and cancels the timeout if the view leaves the window without an
     * explicit pause.
     */
    override fun onDetachedFromWindow() {
        pause()
        super.onDetachedFromWindow()
    }
}
