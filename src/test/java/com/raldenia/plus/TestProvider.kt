/*
 * Serves every test request from one dispatcher. Each URL is recorded first, then the path chooses
 * the answer: a 500 for everything while down is set, a dropped connection under /off/, refusals
 * for activation and proxy, fixed M3U and XMLTV bodies, and Xtream JSON chosen by the action
 * parameter. The free functions start MainActivity against this server: launch points PanelClient
 * at it, and behindGate hands the app two lists directly. waitFor pumps the main looper while
 * background calls finish, and tests count requests after it.
 */
package com.raldenia.plus

import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * A small IPTV provider (Xtream player_api.php and an M3U list) and a refusing panel, played by
 * one MockWebServer, plus the ways the tests drive MainActivity as the app joins it.
 */
class TestProvider : Dispatcher() {
    /**
     * The dispatcher is this object, so every request the server receives goes through dispatch.
     */
    val server = MockWebServer().apply { dispatcher = this@TestProvider }
    /** Set by a test to make the provider answer 500 to everything. */
    @Volatile var down = false
    /**
     * It is written from the server's threads and read by tests on the main thread, and writes
     * lock on the list itself.
     */
    val requests = mutableListOf<String>()

    /**
     * It is computed on each read from the running server, so it carries the real host and port.
     * Its credentials match the password that player_api.php accepts.
     */
    val xtreamLink get() = server.url("/get.php?username=demo&password=demo&type=m3u_plus").toString()
    val m3uLink get() = server.url("/list.m3u").toString()

    /**
     * NO_WRAP keeps the Base64 on one line so it can sit inside a JSON string, which is how EPG
     * titles and descriptions are served.
     */
    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /**
     * Formats in UTC to match the timezone the account answer reports; for example, 0 ms gives
     * 1970-01-01 00:00:00.
     */
    private fun time(ms: Long) = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
        .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date(ms))

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        synchronized(requests) { requests += url.toString() }
        // This check comes after recording, so a down provider still counts every request.
        if (down) return MockResponse().setResponseCode(500)
        // A stream address under /off/ drops the connection: a transport error.
        if (url.encodedPath.startsWith("/off/")) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        // Read once per request so EPG times are relative to the call. Stream 102's first listing
        // runs from 30 minutes ago to an hour ahead, so it is the one airing now, and the second
        // runs from one hour ahead to two.
        val now = System.currentTimeMillis()
        // Branches that return early build their own response, while the rest yield a body. The
        // M3U entries interpolate the request's host and port, so their stream links point back at
        // this server, except the udp one.
        val body = when (url.encodedPath) {
            "/api/activate" -> """{"ok":false,"status":"blocked","mensagem":"Aparelho bloqueado pelo painel de teste"}"""
            "/api/proxy" -> return MockResponse().setResponseCode(403).setBody("recusado")
            "/api/telemetry" -> return MockResponse().setResponseCode(204)
            "/list.m3u" -> """
                #EXTM3U
                #EXTINF:-1 tvg-id="news" group-title="Notícias",Globo News
                http://${url.host}:${url.port}/live/news.ts
                #EXTINF:-1 group-title="Praia",Câmera da Praia
                udp://127.0.0.1:9
                #EXTINF:-1 group-title="Filmes | Ação",Zorro
                http://${url.host}:${url.port}/movie/demo/demo/zorro.mp4
                #EXTINF:-1 group-title="Séries",Dark S01E02
                http://${url.host}:${url.port}/series/demo/demo/d12.mp4
                #EXTINF:-1 group-title="Séries",Dark S01E01
                http://${url.host}:${url.port}/series/demo/demo/d11.mp4
            """.trimIndent()
            "/player_api.php" -> if (url.queryParameter("password") != "demo") """{"user_info":{"auth":0}}""" else when (url.queryParameter("action")) {
                // With the right password and no action, this is the login check and answers auth
                // 1; any other password already got auth 0. Unknown actions get an empty JSON
                // array.
                null -> """{"user_info":{"auth":1},"server_info":{"timezone":"UTC"}}"""
                "get_live_categories" -> """[{"category_id":"1","category_name":"Esportes"},{"category_id":"2","category_name":"Notícias"},{"category_id":"3","category_name":"Adultos XXX"}]"""
                "get_vod_categories" -> """[{"category_id":"10","category_name":"Filmes | Ação"}]"""
                "get_series_categories" -> """[{"category_id":"20","category_name":"Drama"}]"""
                "get_live_streams" -> """[
                    {"stream_id":"101","name":"Flamengo x Palmeiras 21:30","category_id":"1"},
                    {"stream_id":"102","name":"SporTV HD","category_id":"1","epg_channel_id":"sportv"},
                    {"stream_id":"103","name":"SporTV FHD","category_id":"1","epg_channel_id":"sportv"},
                    {"stream_id":"104","name":"Globo News","category_id":"2"},
                    {"stream_id":"105","name":"Canal Quente","category_id":"3"}]"""
                "get_vod_streams" -> """[
                    {"stream_id":"201","name":"Zorro","category_id":"10","container_extension":"mp4","added":"100"},
                    {"stream_id":"202","name":"Alfa","category_id":"10","container_extension":"mkv","added":"200"}]"""
                "get_series" -> """[{"series_id":"301","name":"Dark","category_id":"20","last_modified":"50"}]"""
                "get_series_info" -> """{"info":{"plot":"Uma cidade alemã."},"episodes":{
                    "1":[{"id":"3011","episode_num":1,"title":"Segredos","container_extension":"mp4"},{"id":"3012","episode_num":2,"title":"Mentiras","container_extension":"mp4"}],
                    "2":[{"id":"3021","episode_num":1,"title":"Sombras","container_extension":"mp4"}]}}"""
                "get_vod_info" -> """{"info":{"plot":"Um herói mascarado.","cast":"Antonio Banderas","director":"Martin Campbell","youtube_trailer":"abc123","backdrop_path":["http://${url.host}:${url.port}/img/zorro.jpg"]},
                    "movie_data":{"stream_id":"${url.queryParameter("vod_id")}","container_extension":"mp4"}}"""
                "get_short_epg" -> if (url.queryParameter("stream_id") == "102") """{"epg_listings":[
                    {"title":"${b64("Grêmio x Internacional")}","description":"${b64("Brasileirão")}","start":"${time(now - 1_800_000)}","end":"${time(now + 3_600_000)}"},
                    {"title":"${b64("Resenha")}","description":"","start":"${time(now + 3_600_000)}","end":"${time(now + 7_200_000)}"}]}""" else """{"epg_listings":[]}"""
                "get_simple_data_table" -> """{"epg_listings":[]}"""
                else -> "[]"
            }
            "/xmltv.php" -> """<?xml version="1.0"?><tv></tv>"""
            else -> return MockResponse().setResponseCode(404)
        }
        // A MockResponse without a set code answers 200.
        return MockResponse().setBody(body)
    }
}

/** Runs the main looper until [done] holds (background HTTP calls finish on their own threads). */
fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
    // The deadline is fixed once, so done is polled for at most timeoutMs (20 s by default) before
    // check throws "timed out".
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // idle runs the main-looper tasks posted by finished background calls. The sleep gives
        // those threads time between polls.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Every text a person would read on the screen under [view]. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}.filter { it.isNotBlank() }

/** Starts the app's launcher activity with the panel played by [provider], as a television screen. */
fun launch(provider: TestProvider): ActivityController<MainActivity> {
    // Set before the activity is built, so the calls made during setup already reach the mock
    // server. A root URL ending in / loses that slash.
    PanelClient.base = provider.server.url("/").toString().trimEnd('/')
    // Robolectric's setup carries the activity through create, start, postCreate, resume and
    // visible.
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Starts the app and goes behind the gate the way a released answer would, with the provider's Xtream list. */
fun behindGate(provider: TestProvider, link: String = provider.xtreamLink): MainActivity {
    // Set before the activity is built, so it holds from the first start.
    AppPrefs.introCompleted = true
    val activity = launch(provider).get()
    // Calls onAllowed directly because the mock's /api/activate always refuses. Index 0 holds the
    // given link and index 1 the provider's M3U list.
    activity.onAllowed(ActivationResponse(ok = true, listas = listOf(ServerList(0, "Lista de teste", link), ServerList(1, "Segunda", provider.m3uLink))))
    // Returns as soon as the route is anything but loading, so a load that ends on another screen
    // also ends the wait.
    waitFor { activity.currentRoute != "loading" }
    return activity
}
