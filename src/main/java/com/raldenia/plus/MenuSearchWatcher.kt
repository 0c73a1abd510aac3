package com.raldenia.plus

import android.text.Editable
import android.text.TextWatcher

/** Repassa o texto da pesquisa (vazio se nulo) a cada alteração. */
class MenuSearchWatcher(private val onSearch: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    /**
     * A null Editable is passed on as "", so the callback always gets a string.
     */
    override fun afterTextChanged(s: Editable?) {
        onSearch(s?.toString().orEmpty())
    }
}
