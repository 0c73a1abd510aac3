package com.raldenia.plus

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Loads logos and posters over Http's client into image views. */
object ImageLoader {
    private val cache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    // The last url asked for each view (main thread only): a late answer for an older url is dropped.
    private val wanted = WeakHashMap<ImageView, String>()

    /** A blank url clears the view; a failed download leaves it empty. */
    fun load(scope: CoroutineScope, view: ImageView, url: String) {
        wanted[view] = url
        view.setImageDrawable(null)
        if (url.isBlank()) return
        val cached = cache.get(url)
        if (cached != null) {
            view.setImageBitmap(cached)
            return
        }
        scope.launch(Dispatchers.Main) {
            val bitmap = try {
                withContext(Dispatchers.IO) { fetch(url) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                null
            }
            if (bitmap == null || wanted[view] != url) return@launch
            cache.put(url, bitmap)
            view.setImageBitmap(bitmap)
        }
    }

    private fun fetch(url: String): Bitmap? {
        val request = Request.Builder().url(url).header("User-Agent", "RaldeNiaPlus/1.0.0").get().build()
        return Http.client.newCall(request).execute().use { res ->
            val bytes = if (res.isSuccessful) res.body?.bytes() else null
            bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }
    }
}
