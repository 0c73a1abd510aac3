package com.raldenia.plus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Opens the app when the device finishes booting, if "Iniciar com o aparelho" (AppPrefs.autoStart) is on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // RaldeNiaApp has already run init; running it again only reopens the same preferences.
        AppPrefs.init(context)
        if (AppPrefs.autoStart) {
            context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
