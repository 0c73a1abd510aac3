/*
 * Chooses the player screen for a PlayerSpec: WebPlayerActivity when the first source URL parses
 * as a WebMediaTarget, otherwise PlayerActivity, with the spec attached as Gson JSON.
 */
package com.raldenia.plus

import android.content.Context
import android.content.Intent
import com.google.gson.Gson

internal object PlaybackDestination {
    fun intent(context: Context, spec: PlayerSpec): Intent {
        val target = WebMediaTarget.from(spec.sources.firstOrNull()?.url.orEmpty()) != null
        val activity = if (target) WebPlayerActivity::class.java else PlayerActivity::class.java
        return Intent(context, activity).putExtra("player_spec", Gson().toJson(spec))
    }
}
