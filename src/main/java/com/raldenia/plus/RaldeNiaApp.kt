/*
 * Initializes AppPrefs, then Http, then PanelClient once when the application process starts.
 */
package com.raldenia.plus

import android.app.Application

class RaldeNiaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppPrefs.init(this)
        Http.init()
        PanelClient.init(this)
    }
}
