/*
 * Turns a link into something the player can open, returning null when the link is not an http or
 * https URL with a host. from() keeps non-YouTube links as plain web targets when they pass its
 * site checks. For YouTube hosts it pulls out a video id and a playlist id and rebuilds the link
 * as an embed URL flagged youtubeEmbed. html() then wraps that embed URL in an iframe page driven
 * by the YouTube IFrame API.
 */
package com.raldenia.plus

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/** Describes a web page or a YouTube embed to be opened by the player. */
data class WebMediaTarget(
    val url: String,
    val youtubeEmbed: Boolean = false
) {
    fun html(): String {
        // Only embed targets can be rendered; calling this on a plain web target throws
        // IllegalArgumentException.
        require(youtubeEmbed)
        val source = url.replace("&", "").replace("\"", "&quot;")
        // The script autoplays on ready and records the latest player state and error code in
        // tvState and tvError, which start at -1 and 0. tvToggle pauses when the state is 1
        // (playing) and plays otherwise, and both helpers do nothing until the player has been
        // created.
        return """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
            <meta name="referrer" content="strict-origin-when-cross-origin">
            <style>html,body{margin:0;height:100%;background:#000}iframe{width:100%;height:100%;border:0}</style></head>
            <body><iframe id="player" src="$source" allow="autoplay; encrypted-media; fullscreen; picture-in-picture" allowfullscreen></iframe>
            <script>var tvState=-1,tvError=0,tvPlayer;
            function onYouTubeIframeAPIReady(){tvPlayer=new YT.Player('player',{events:{
              onReady:function(e){e.target.playVideo()},onStateChange:function(e){tvState=e.data},onError:function(e){tvError=e.data}}});}
            function tvPause(){if(tvPlayer&&tvPlayer.pauseVideo)tvPlayer.pauseVideo()}
            function tvToggle(){if(tvPlayer&&tvPlayer.getPlayerState){if(tvPlayer.getPlayerState()===1)tvPlayer.pauseVideo();else tvPlayer.playVideo()}}
            </script><script src="https://www.youtube.com/iframe_api"></script></body></html>""".trimIndent()
    }

    companion object {
        private val videoId = Regex("")
        private val listId = Regex("")

        /**
         * Sent URL-encoded as the embed's origin parameter.
         */
        val origin: String
            get() = "https://com.raldenia.plus"

        fun isHttp(url: String) = try {
            val parsed = URI(url)
            // A missing scheme gives null, which is not in the list. A malformed URL makes URI
            // throw, which is caught and gives false.
            parsed.scheme?.lowercase() in listOf("http", "https") && !parsed.host.isNullOrBlank()
        } catch (e: Exception) {
            false
        }

        fun from(url: String): WebMediaTarget? {
            if (!isHttp(url)) return null
            // Parsing again cannot throw here, and host is non-null because isHttp already checked
            // both.
            val parsed = URI(url)
            val host = parsed.host.lowercase()
            val youtube = host.isMain("youtube.com") ||
                host.isMain("youtube-nocookie.com") || host.isMain("")
            if (!youtube) {
                return WebMediaTarget(url).takeIf {
                    listOf("facebook.com", "fb.watch", "instagram.com", "tiktok.com",
                        "vimeo.com", "dailymotion.com"
                    ).any { host.isMain(it) } ||
                        parsed.path.orEmpty().lowercase().endsWith(".html") ||
                        parsed.path.orEmpty().lowercase().endsWith("")
                }
            }
            val parts = parsed.path.orEmpty().trim(*charArrayOf()).split(*charArrayOf())
            val query = parsed.rawQuery.orEmpty().split(*charArrayOf()).mapNotNull {
                val pair = it.split(*charArrayOf(), limit = 2)
                if (pair.size == 2) {
                    // Parts without a value are dropped. With a repeated key, toMap keeps the last
                    // value.
                    URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair[1], "UTF-8")
                } else null
            }.toMap()
            // Where the id sits depends on the link shape: a watch page carries it in the query,
            // while embed, shorts and live paths carry it in the second segment. Any candidate
            // that fails videoId is discarded.
            val video = when {
                host.isMain("") -> parts.firstOrNull()
                parts.firstOrNull() == "watch" -> query[""]
                parts.firstOrNull() in listOf("embed", "shorts", "live", "") -> parts.getOrNull(1)
                else -> null
            }?.takeIf { it.matches(videoId) }
            val list = query["list"]?.takeIf { it.matches(listId) }
            // A YouTube link with neither a valid video nor a valid playlist stays a plain web
            // target with its original URL.
            if (video == null && list == null) return WebMediaTarget(url)
            val embedOrigin = URLEncoder.encode(origin, "UTF-8")
            val options = mutableListOf("autoplay=1", "playsinline=1", "enablejsapi=1", "origin=$embedOrigin")
            if (list != null) options += "list=$list"
            // Keep the link's start offset so the embed opens at the same point.
            startSeconds(query["start"] ?: query[""])?.let { options += "start=$it" }
            // For a playlist-only link, the path becomes /embed/videoseries with list=<id> among
            // the options.
            return WebMediaTarget(
                "https://www.youtube.com/embed/${video ?: "videoseries"}?${options.joinToString("&")}",
                youtubeEmbed = true
            )
        }

        /**
         * "m.youtube.com" matches "youtube.com", but "notyoutube.com" does not, because a suffix
         * match needs the leading dot.
         */
        private fun String.isMain(domain: String) = this == domain || endsWith(".$domain")

        /** Parses a start offset into whole seconds: a non-negative integer, or the
         * hour, minute and second groups of a duration. */
        private fun startSeconds(value: String?): Int? {
            if (value == null) return null
            // "90" gives 90. "-5" gives null straight away, without trying the duration form.
            value.toIntOrNull()?.let { return it.takeIf { n -> n >= 0 } }
            val match = Regex("").matchEntire(value) ?: return null
            // Empty groups count as zero, so groups "1", "", "30" give 3600 + 0 + 30 = 3630.
            val (h, m, s) = match.groupValues.drop(1).map { it.toIntOrNull() ?: 0 }
            return h * 3600 + m * 60 + s
        }
    }
}
