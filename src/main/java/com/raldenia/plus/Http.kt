/*
 * Wraps a shared OkHttp client for blocking GET and JSON POST calls that run on the IO dispatcher
 * and return response bodies as strings. init must run before either call, because client is
 * lateinit. Each call derives a client with its own read timeout and throws IllegalStateException
 * on a non-success status.
 */
package com.raldenia.plus

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Http {
    /**
     * Reading this before init throws UninitializedPropertyAccessException, and only init can
     * assign it.
     */
    lateinit var client: OkHttpClient
        private set

    fun init() {
        client = OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    suspend fun getText(url: String, timeoutSeconds: Long = 60): String = withContext(Dispatchers.IO) {
        // newBuilder shares the base client's connection pool and settings and overrides only the
        // read timeout.
        val c = client.newBuilder().readTimeout(timeoutSeconds, TimeUnit.SECONDS).build()
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "RaldeNiaPlus/1.0.0")
            .get()
            .build()
        c.newCall(req).execute().use { res ->
            if (!res.isSuccessful) error("HTTP " + res.code)
            // A missing body becomes an empty string, not null.
            res.body?.string().orEmpty()
        }
    }

    suspend fun postJson(url: String, json: String, timeoutSeconds: Long = 35): String = withContext(Dispatchers.IO) {
        val c = client.newBuilder().readTimeout(timeoutSeconds, TimeUnit.SECONDS).build()
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "RaldeNiaPlus/1.0.0")
            .post(body)
            .build()
        c.newCall(req).execute().use { res ->
            val out = res.body?.string().orEmpty()
            // The body is read before the status check, so the error message includes the server's
            // reply, which getText discards.
            if (!res.isSuccessful) error("HTTP " + res.code + ": " + out)
            out
        }
    }
}
