/*
 * Passes the whole text to the optional onSearch after every edit, using an empty string for a
 * null editable.
 */
package com.raldenia.plus

import android.text.Editable
import android.text.TextWatcher

class SearchTextWatcher(
    private val onSearch: ((String) -> Unit)?
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        onSearch?.invoke(s?.toString().orEmpty())
    }
}
