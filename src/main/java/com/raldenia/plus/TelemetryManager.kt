package com.raldenia.plus

import android.app.Activity
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Tells the panel what the device is showing. Events go out in the background and a failure is
 * dropped, so nothing of it ever reaches the screen.
 */
object TelemetryManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var identity: DeviceIdentity.Identity? = null
    @Volatile private var screen = ""

    fun content(activity: Activity, state: String, kind: String, title: String, serverSlot: Int, web: Boolean) =
        send(activity, "content") {
            addProperty("state", state)
            addProperty("kind", kind)
            addProperty("title", title)
            addProperty("server_slot", serverSlot)
            addProperty("web", web)
        }

    fun activityStart(activity: Activity) = send(activity, "activity_start") {}

    fun navigating(activity: Activity) = send(activity, "navigating") {}

    /** Sent for the screen of the last event, since the activity is on its way out. */
    fun activityStop() = send(null, "activity_stop") {}

    private fun send(activity: Activity?, event: String, fields: JsonObject.() -> Unit) {
        if (activity != null) {
            identity = runCatching { DeviceIdentity.get(activity) }.getOrNull()
            screen = activity.javaClass.simpleName
        }
        val who = identity ?: return
        val body = JsonObject().apply {
            addProperty("code", who.code)
            addProperty("key", who.key)
            addProperty("event", event)
            addProperty("screen", screen)
            addProperty("at", System.currentTimeMillis())
            fields()
        }
        scope.launch { runCatching { Http.postJson(PanelClient.endpoint("api/telemetry"), body.toString(), 10) } }
    }
}
