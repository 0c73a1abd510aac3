/*
 * Builds the Media3 pieces for playing a PlayerSource: a renderers factory and a MediaSource. Both
 * use isHls, so a source is detected as HLS the same way in each. For HLS with valid subtitles,
 * create loads the stream without subtitle configurations and merges one single-sample source per
 * subtitle next to it. renderers switches text renderers to legacy decoding whenever any HLS
 * source in the list carries subtitles, so it should be given the same sources later passed to
 * create.
 */
package com.raldenia.plus

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.SingleSampleMediaSource
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer
import java.util.Locale

object PlaybackMediaFactory {
    private fun isHls(source: PlayerSource): Boolean {
        val path = Uri.parse(source.url).lastPathSegment.orEmpty()
        val extension = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return extension == "m3u8" || source.format.lowercase(Locale.ROOT) in setOf(
            "hls",
            "m3u8",
            "application/x-mpegurl",
            "application/vnd.apple.mpegurl",
        )
    }

    fun renderers(context: Context, sources: List<PlayerSource>): DefaultRenderersFactory {
        // This checks the raw subtitle lists, before create filters them, so invalid entries still
        // enable legacy decoding.
        val hasSidecars = sources.any { isHls(it) && it.subtitles.orEmpty().isNotEmpty() }
        if (!hasSidecars) return DefaultRenderersFactory(context)
        return object : DefaultRenderersFactory(context) {
            override fun buildTextRenderers(
                context: Context,
                output: TextOutput,
                outputLooper: Looper,
                extensionRendererMode: Int,
                out: ArrayList<Renderer>,
            ) {
                // super fills out with the default text renderers first. Only those already in the
                // list are adjusted.
                super.buildTextRenderers(context, output, outputLooper, extensionRendererMode, out)
                // Sidecar subtitles merged next to HLS are decoded the legacy way.
                out.filterIsInstance<TextRenderer>().forEach { renderer ->
                    renderer.experimentalSetLegacyDecodingEnabled(true)
                }
            }
        }
    }

    fun create(context: Context, source: PlayerSource, isLive: Boolean = false): MediaSource {
        val path = Uri.parse(source.url).lastPathSegment.orEmpty()
        val extension = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val format = source.format.lowercase(Locale.ROOT)
        val isHls = isHls(source)

        // Live sources get 12 s connect and 15 s read timeouts and may follow redirects between
        // http and https. Other sources use the default factory.
        val dataSourceFactory = if (isLive) {
            val httpFactory = DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(12000)
                .setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(true)
            DefaultDataSource.Factory(context, httpFactory)
        } else {
            DefaultDataSource.Factory(context)
        }

        val subtitleConfigs = source.subtitles.orEmpty().mapNotNull { subtitle ->
            val subtitleUri = Uri.parse(subtitle.url)
            if (subtitleUri.scheme !in setOf("http", "https") ||
                subtitleUri.host.isNullOrBlank() ||
                subtitle.mimeType.isBlank()
            ) {
                null
            } else {
                MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                    .setMimeType(subtitle.mimeType)
                    .setLanguage(subtitle.language.ifBlank { null })
                    .setLabel(subtitle.label.ifBlank { null })
                    .build()
            }
        }
        val mediaItem = MediaItem.Builder()
            .setUri(source.url)
            .setSubtitleConfigurations(subtitleConfigs)
            .apply {
                // With no MIME type set, DefaultMediaSourceFactory infers the type from the URI.
                when {
                    isHls -> setMimeType(MimeTypes.APPLICATION_M3U8)
                    extension == "mpd" || format == "dash" || format == "mpd" ->
                        setMimeType(MimeTypes.APPLICATION_MPD)
                }
            }
            .build()

        val mediaSource = if (isHls) {
            // The subtitles are cleared here because each one is loaded by its own source below
            // and merged.
            val videoOnlyItem = mediaItem.buildUpon()
                .setSubtitleConfigurations(emptyList())
                .build()
            val videoSource = HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(false)
                .createMediaSource(videoOnlyItem)
            if (subtitleConfigs.isEmpty()) {
                videoSource
            } else {
                // Each subtitle gets an unknown duration. A load error counts as end of stream, so
                // a failing subtitle URL does not fail the merged playback.
                val sidecars = subtitleConfigs.map { subtitle ->
                    SingleSampleMediaSource.Factory(dataSourceFactory)
                        .setTreatLoadErrorsAsEndOfStream(true)
                        .createMediaSource(subtitle, C.TIME_UNSET)
                }
                MergingMediaSource(videoSource, *sidecars.toTypedArray())
            }
        } else {
            // Non-HLS items keep their subtitle configurations for the default factory to handle.
            DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(mediaItem)
        }

        return mediaSource
    }
}
