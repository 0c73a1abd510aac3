/*
 * Finds and downloads a newer build of the app from a paginated release feed. check reads up to
 * ten pages of 100 entries, merges them and returns the highest release code above the installed
 * one. download checks the release's URL and size, streams the APK into a temp file while hashing
 * it and reporting percentages, and deletes the file on any failure. Both go through fetch, which
 * turns OkHttp's asynchronous callback into a suspend call, rejects unsuccessful or non-https
 * responses and cancels the HTTP call when the coroutine is cancelled.
 */
package com.raldenia.plus

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * With followSslRedirects(false), OkHttp does not follow redirects that switch between http and
 * https, which works with the scheme check in fetch.
 */
class PlusUpdates(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .followSslRedirects(false)
        .build(),
) {
    suspend fun check(installedCode: Long): PlusRelease? {
        val releases = mutableListOf<PlusRelease>()
        // A page with fewer than 100 entries is taken as the last one. A tenth full page throws
        // instead of returning a partial list.
        for (page in 1..10) {
            val request = Request.Builder()
                .url("${PlusReleaseFeed.API}?per_page=100&page=$page")
                .header("User-Agent", "RaldeNiaPlus/1.0.0-10013")
                .header("Cache-Control", "no-cache")
                .header("Accept", "application/vnd.github+json")
                .build()
            val (count, pageReleases) = fetch(request) { response, _ ->
                val body = response.body?.source() ?: throw IOException("Consulta vazia")
                // More than 4 MiB buffered means the feed is too large.
                if (body.request(4L * 1024 * 1024 + 1)) throw IOException("Consulta de versões muito grande")
                PlusReleaseFeed.parse(body.readUtf8())
            }
            releases += pageReleases
            if (count < 100) break
            if (page == 10) throw IOException("A consulta de versões não pôde ser concluída")
        }
        // An empty feed is an error, but a feed with no newer release returns null.
        if (releases.isEmpty()) throw IOException("Nenhuma publicação oficial do Plus foi encontrada")
        // For example, with installed code 10013 and releases 10012, 10014 and 10020, the result
        // is 10020. If only 10012 exists, the result is null.
        return releases
            .filter { it.code > installedCode }
            .maxByOrNull { it.code }
    }

    suspend fun download(
        release: PlusRelease,
        directory: File,
        progress: (percent: Int) -> Unit,
    ): File {
        // Both require calls throw IllegalArgumentException before any file is created.
        require(release.url == "${PlusReleaseFeed.DOWNLOAD}${release.tag}/RaldeNiaPlus.apk")
        require(release.bytes in 1..PlusReleaseFeed.MAX_APK_BYTES)
        directory.mkdirs()
        // The temp file has a unique name, so repeated downloads of the same code don't collide.
        val target = File.createTempFile("plus-${release.code}-", ".apk", directory)
        return try {
            fetch(
                Request.Builder()
                    .url(release.url)
                    .header("User-Agent", "RaldeNiaPlus/1.0.0-10013")
                    .header("Cache-Control", "no-cache")
                    .header("Accept", "application/octet-stream")
                    .build()
            ) { response, isActive ->
                val body = response.body ?: throw IOException("Download vazio")
                // contentLength is -1 when the server sends no length. In that case only the
                // running count and the final check enforce the size.
                if (body.contentLength() >= 0 && body.contentLength() != release.bytes) {
                    throw IOException("O tamanho do APK não confere")
                }
                val digest = MessageDigest.getInstance("SHA-256")
                var written = 0L
                var lastPercent = -1
                try {
                    body.byteStream().use { input ->
                        target.outputStream().use { output ->
                            val buffer = ByteArray(32 * 1024)
                            while (true) {
                                // This polls the coroutine between reads, so cancellation stops
                                // the copy within one buffer.
                                if (!isActive()) throw IOException("Download cancelado")
                                val read = input.read(buffer)
                                if (read == -1) break
                                written += read
                                // This stops an oversized body as soon as it passes the expected
                                // length, before the extra bytes are written.
                                if (written > release.bytes) throw IOException("O tamanho do APK não confere")
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                // For example, 333 of 1000 bytes gives 33. The Long product fits
                                // because bytes is capped at MAX_APK_BYTES.
                                val percent = (written * 100 / release.bytes).toInt()
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    progress(percent)
                                }
                            }
                        }
                    }
                    // Each byte becomes two lowercase hex digits. The comparison below ignores
                    // case.
                    val sha256 = digest.digest().joinToString(separator = "") { "%02x".format(it) }
                    if (written != release.bytes || !sha256.equals(release.sha256, ignoreCase = true)) {
                        throw IOException("O APK chegou incompleto ou foi alterado. Tente baixar novamente.")
                    }
                    if (!isActive()) throw IOException("Download cancelado")
                    target
                } catch (throwable: Exception) {
                    target.delete()
                    throw throwable
                }
            }
        } catch (throwable: Exception) {
            target.delete()
            throw throwable
        }
    }

    private suspend fun <T : Any> fetch(
        request: Request,
        handle: (response: Response, isActive: () -> Boolean) -> T,
    ): T = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancelling the coroutine cancels the OkHttp call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The isActive guard keeps a cancelled coroutine from being resumed a second time.
                if (continuation.isActive) {
                    continuation.resumeWithException(
                        IOException("Não foi possível conectar. Confira a internet e tente novamente.", e)
                    )
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val result = response.use {
                        if (!it.isSuccessful) {
                            throw IOException(
                                when (it.code) {
                                    403, 429 -> "A consulta está temporariamente limitada. Tente novamente mais tarde."
                                    else -> "A atualização está indisponível agora (HTTP ${it.code})."
                                }
                            )
                        }
                        // it.request is the final request after any redirects, so this rejects a
                        // download that ended on plain http.
                        if (it.request.url.scheme != "https") throw IOException("Endereço de atualização inválido")
                        handle(it) { continuation.isActive }
                    }
                    // If cancellation wins the race against this resume, the finished file is
                    // deleted instead of being left behind.
                    continuation.resume(result) { _ ->
                        (result as? File)?.delete()
                    }
                } catch (throwable: Exception) {
                    // Exceptions from handle, including the size and hash errors, reach the caller
                    // here.
                    if (continuation.isActive) continuation.resumeWithException(throwable)
                }
            }
        })
    }
}
