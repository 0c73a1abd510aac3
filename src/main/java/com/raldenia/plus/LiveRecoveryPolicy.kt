/*
 * Decides whether live playback should reconnect after an error, and how long to wait.
 * shouldReconnect classifies the error; nextRetryDelayMs then spends that source's budget,
 * returning null once it is exhausted. onPlayingChanged tracks when continuous playback began, and
 * resetAfterStablePlayback refills every budget after a minute of it.
 */
package com.raldenia.plus

import androidx.media3.common.PlaybackException

/**
 * Per-source retry budget and reset rules for live playback after transport errors.
 */
class LiveRecoveryPolicy {
    /**
     * Maps a source index to the retries already used; a missing entry means none.
     */
    private val retriesBySource = mutableMapOf<Int, Int>()
    /**
     * Null while not playing, and again after any reset.
     */
    private var playingSinceMs: Long? = null

    /**
     * Each source gets a 1000 ms delay, then 2000 ms, then null; nothing lowers the count except a
     * reset.
     */
    fun nextRetryDelayMs(sourceIndex: Int): Long? {
        val used = retriesBySource[sourceIndex] ?: 0
        if (used >= 2) return null
        retriesBySource[sourceIndex] = used + 1
        return (used + 1) * 1_000L
    }

    fun onPlayingChanged(playing: Boolean, nowMs: Long) {
        if (playing) {
            // Keeps the earliest start, so repeated true calls don't restart the stable-playback
            // timer.
            if (playingSinceMs == null) {
                playingSinceMs = nowMs
            }
        } else {
            playingSinceMs = null
        }
    }

    fun resetAfterStablePlayback(nowMs: Long): Boolean {
        val since = playingSinceMs ?: return false
        // If play began at 10_000, a call at 69_999 returns false and a call at 70_000 clears the
        // budgets.
        if (nowMs - since < 60_000L) return false
        retriesBySource.clear()
        // Another refill needs a fresh onPlayingChanged(true) first.
        playingSinceMs = null
        return true
    }

    fun reset() {
        retriesBySource.clear()
        playingSinceMs = null
    }

    companion object {
        /**
         * Bad HTTP status reconnects only on 408, 429, 5xx, or 404 after playback has started; a
         * null status returns false.
         */
        fun shouldReconnect(errorCode: Int, httpStatus: Int?, hasPlayed: Boolean): Boolean {
            return when (errorCode) {
                PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
                PlaybackException.ERROR_CODE_TIMEOUT,
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> true
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> when {
                    httpStatus == 408 || httpStatus == 429 -> true
                    httpStatus != null && httpStatus in 500..599 -> true
                    httpStatus == 404 && hasPlayed -> true
                    else -> false
                }
                else -> false
            }
        }
    }
}
