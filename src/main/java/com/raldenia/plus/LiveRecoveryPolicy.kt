package com.raldenia.plus

/**
 * Per-source retry budget and reset rules for live playback after transport errors.
 */
class LiveRecoveryPolicy {
    private val retriesBySource = mutableMapOf<Int, Int>()
    private var playingSinceMs: Long? = null

    /**
     * A source gets at most two retries, delayed 1000 ms then 2000 ms. Later calls return null
     * until a reset.
     */
    fun nextRetryDelayMs(sourceIndex: Int): Long? {
        val used = retriesBySource[sourceIndex] ?: 0
        if (used >= 2) return null
        retriesBySource[sourceIndex] = used + 1
        return (used + 1) * 1_000L
    }

    fun onPlayingChanged(playing: Boolean, nowMs: Long) {
        if (playing) {
            // Repeated playing events keep the first start time, so the stable period is not
            // restarted.
            if (playingSinceMs == null) {
                playingSinceMs = nowMs
            }
        } else {
            playingSinceMs = null
        }
    }

    /**
     * After a reset, playing must be reported again before the next 60-second period can count.
     * nowMs must come from the same clock as onPlayingChanged.
     */
    fun resetAfterStablePlayback(nowMs: Long): Boolean {
        val since = playingSinceMs ?: return false
        if (nowMs - since < 60_000L) return false
        retriesBySource.clear()
        playingSinceMs = null
        return true
    }

    fun reset() {
        retriesBySource.clear()
        playingSinceMs = null
    }

    companion object {
        fun shouldReconnect(errorCode: Int, httpStatus: Int?, hasPlayed: Boolean): Boolean {
            return when (errorCode) {
                // Behind live window, timeout, unspecified I/O, connection failed, connection timeout
                1002,
                1003,
                2000,
                2001,
                2002 -> true
                // Bad HTTP status
                2004 -> when {
                    httpStatus == 408 || httpStatus == 429 -> true
                    httpStatus != null && httpStatus in 500..599 -> true
                    // A 404 is retried only after playback has started at least once.
                    httpStatus == 404 && hasPlayed -> true
                    else -> false
                }
                else -> false
            }
        }
    }
}
