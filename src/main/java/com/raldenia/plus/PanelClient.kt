package com.raldenia.plus

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * The maker's panel (the licence server) at the address of R.string.panel_url: the activation
 * request that the entry gate polls, and the proxy that fetches a list when the direct request fails.
 */
object PanelClient {
    private val gson = Gson()
    @Volatile internal var base = ""

    /** Reads the panel's address once; RaldeNiaApp calls it at start. */
    fun init(context: Context) {
        base = context.getString(R.string.panel_url).trim().trimEnd('/')
    }

    internal fun endpoint(path: String): String = "$base/$path"

    /** Posts this device's code and key; the answer says whether it is released and with which lists. */
    suspend fun activate(context: Context): ActivationResponse {
        if (base.isEmpty()) init(context)
        val identity = DeviceIdentity.get(context)
        val body = JsonObject().apply {
            addProperty("code", identity.code)
            addProperty("key", identity.key)
        }
        return gson.fromJson(Http.postJson(endpoint("api/activate"), body.toString()), ActivationResponse::class.java)
            ?: throw IllegalStateException("Painel não respondeu")
    }

    /** Asks the panel to fetch url for this device and returns the body; a refusal throws. */
    suspend fun proxy(url: String, identity: DeviceIdentity.Identity, timeoutSeconds: Long = 20): String {
        val body = JsonObject().apply {
            addProperty("code", identity.code)
            addProperty("key", identity.key)
            addProperty("url", url)
        }
        return Http.postJson(endpoint("api/proxy"), body.toString(), timeoutSeconds)
    }
}
