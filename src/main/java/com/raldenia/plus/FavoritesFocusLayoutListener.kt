/*
 * Removes itself on the next layout, then, if the favorites route is still showing and the list is
 * attached, focuses the tagged favorite view in the row at target, otherwise the list.
 */
package com.raldenia.plus

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class FavoritesFocusLayoutListener(private val activity: MainActivity, private val rv: RecyclerView, private val target: Int) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Unregistering first makes this one-shot, so later layouts never move focus again.
        v.removeOnLayoutChangeListener(this)
        if (activity.currentRoute == "favorites" && rv.isAttachedToWindow) {
            val holder = rv.findViewHolderForAdapterPosition(target)
            val favorite = holder?.itemView?.findViewWithTag<View>("favorite_view")
            if (favorite?.requestFocus() != true) {
                rv.requestFocus()
            }
        }
    }
}
