/*
 * Every 30 seconds it asks the games list to rebind all rows with a "clock" payload while home is
 * shown and focused.
 */
package com.raldenia.plus

import androidx.recyclerview.widget.RecyclerView

class GameClockRunnable(private val gamesRv: RecyclerView, private val activity: MainActivity) : Runnable {
    override fun run() {
        // Returning here skips the repost, so detaching ends the loop.
        if (!gamesRv.isAttachedToWindow) return
        if (gamesRv.isShown && activity.currentRoute == "home" && activity.hasWindowFocus()) {
            val adapter = gamesRv.adapter
            if (adapter != null) {
                adapter.notifyItemRangeChanged(0, adapter.itemCount, "clock")
            }
        }
        activity.handler.postDelayed(this, 30000L)
    }
}
