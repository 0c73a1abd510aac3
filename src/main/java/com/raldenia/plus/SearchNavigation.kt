package com.raldenia.plus

import android.view.KeyEvent
import android.view.View
import android.widget.EditText

object SearchNavigation {
    /**
     * Links the search field with its owning tab and the first menu item.
     * This helper only handles vertical focus transfer.
     */
    fun connect(search: EditText, tab: View, firstMenu: View) {
        // The nextFocus links below need real ids, so missing ones are generated.
        if (search.id == View.NO_ID) search.id = View.generateViewId()
        if (tab.id == View.NO_ID) tab.id = View.generateViewId()
        if (firstMenu.id == View.NO_ID) firstMenu.id = View.generateViewId()

        search.nextFocusUpId = tab.id
        tab.nextFocusDownId = search.id
        search.nextFocusDownId = firstMenu.id
        firstMenu.nextFocusUpId = search.id

        search.setOnKeyListener { _, keyCode, event ->
            val destination = when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> tab
                KeyEvent.KEYCODE_DPAD_DOWN -> firstMenu
                else -> return@setOnKeyListener false
            }
            // Moving only on ACTION_DOWN stops a second jump when the matching ACTION_UP arrives.
            if (event.action == KeyEvent.ACTION_DOWN) destination.requestFocus()
            true // Consume both press and release.
        }
    }
}
