package com.raldenia.plus

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * Measures the connection against a speed-test server that serves GET /__down?bytes=N and accepts
 * POST /__up (Cloudflare's by default): HTTP ping, then download, then upload, reporting each
 * Snapshot as it goes.
 */
class InternetSpeedTest(
    private val base: String = "https://speed.cloudflare.com",
    private val client: OkHttpClient = defaultClient,
) {
    enum class Phase { READY, PING, DOWNLOAD, UPLOAD, COMPLETE, ERROR }

    data class Snapshot(
        val phase: Phase = Phase.READY,
        val currentMbps: Double? = null,
        val downloadMbps: Double? = null,
        val uploadMbps: Double? = null,
        val pingMs: Long? = null,
        val error: String = "",
    )

    /** Cancelling the caller cancels the request in flight; the cancellation is rethrown. */
    suspend fun run(onUpdate: (Snapshot) -> Unit) {
        var snapshot = Snapshot(Phase.PING)
        fun report(next: Snapshot) {
            snapshot = next
            onUpdate(next)
        }
        try {
            report(snapshot)
            // Time until the response headers; the median drops the first request's connection setup.
            val pings = (1..PINGS).map {
                val start = System.nanoTime()
                call(get(0)) { System.nanoTime() - start }
            }
            report(snapshot.copy(phase = Phase.DOWNLOAD, pingMs = medianMs(pings)))

            var bytes = 0L
            var nanos = 0L
            for (size in DOWNLOAD_SIZES) {
                // A slow connection starts no further transfer once the phase has taken its time.
                if (nanos > PHASE_NANOS) break
                call(get(size)) { response ->
                    // Timed from the headers to the last byte, so the request's latency is left out.
                    val input = (response.body ?: throw IOException("Resposta vazia")).byteStream()
                    val chunk = ByteArray(64 * 1024)
                    val start = System.nanoTime()
                    var received = 0L
                    var reported = start
                    while (true) {
                        val read = input.read(chunk)
                        if (read == -1) break
                        received += read
                        val now = System.nanoTime()
                        if (now - reported >= REPORT_NANOS) {
                            reported = now
                            report(snapshot.copy(currentMbps = mbps(bytes + received, nanos + now - start)))
                        }
                    }
                    bytes += received
                    nanos += System.nanoTime() - start
                }
            }
            report(snapshot.copy(phase = Phase.UPLOAD, currentMbps = null, downloadMbps = mbps(bytes, nanos)))

            bytes = 0L
            nanos = 0L
            for (size in UPLOAD_SIZES) {
                if (nanos > PHASE_NANOS) break
                val start = System.nanoTime()
                call(Request.Builder().url("$base/__up").post(zeros(size)).build()) { }
                bytes += size
                nanos += System.nanoTime() - start
                report(snapshot.copy(uploadMbps = mbps(bytes, nanos)))
            }
            report(snapshot.copy(phase = Phase.COMPLETE))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            report(snapshot.copy(
                phase = Phase.ERROR,
                currentMbps = null,
                error = if (e is HttpStatus) "O servidor do teste respondeu HTTP ${e.code}. Tente novamente mais tarde."
                else "Não foi possível medir a conexão. Confira a internet e tente novamente.",
            ))
        }
    }

    private fun get(bytes: Long) = Request.Builder().url("$base/__down?bytes=$bytes").build()

    /** N zero bytes written in chunks, so no N-byte array is held. */
    private fun zeros(size: Long) = object : RequestBody() {
        override fun contentType() = "application/octet-stream".toMediaType()
        override fun contentLength() = size
        override fun writeTo(sink: BufferedSink) {
            val chunk = ByteArray(64 * 1024)
            var left = size
            while (left > 0) {
                val count = minOf(left, chunk.size.toLong()).toInt()
                sink.write(chunk, 0, count)
                left -= count
            }
        }
    }

    /**
     * Runs one request; handle reads a successful response on OkHttp's thread once its headers have
     * arrived. Cancelling the coroutine cancels the call, which also ends a read under way.
     */
    private suspend fun <T> call(request: Request, handle: (Response) -> T): T =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = continuation.resumeWith(Result.failure(e))
                override fun onResponse(call: Call, response: Response) = continuation.resumeWith(runCatching {
                    response.use { if (!it.isSuccessful) throw HttpStatus(it.code) else handle(it) }
                })
            })
        }

    private class HttpStatus(val code: Int) : IOException("HTTP $code")

    companion object {
        internal const val PINGS = 5
        // Growing sizes, 21.1 MB down and 12.1 MB up: within the 34 MB the dialog promises.
        internal val DOWNLOAD_SIZES = listOf(100_000L, 1_000_000L, 5_000_000L, 15_000_000L)
        internal val UPLOAD_SIZES = listOf(100_000L, 1_000_000L, 3_000_000L, 8_000_000L)
        private const val PHASE_NANOS = 8_000_000_000L
        private const val REPORT_NANOS = 250_000_000L

        private val defaultClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build()
        }

        /** Megabits per second: bytes * 8 / seconds / 1e6; null without elapsed time. */
        internal fun mbps(bytes: Long, nanos: Long): Double? =
            if (nanos <= 0L) null else bytes * 8 / (nanos / 1e9) / 1e6

        /** Median of the times in nanoseconds, rounded to milliseconds. */
        internal fun medianMs(nanos: List<Long>): Long {
            val sorted = nanos.sorted()
            val middle = (sorted[(sorted.size - 1) / 2] + sorted[sorted.size / 2]) / 2
            return (middle + 500_000) / 1_000_000
        }
    }
}
