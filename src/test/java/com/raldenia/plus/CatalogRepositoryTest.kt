/*
 * Exercises CatalogRepository against TestProvider's mock server, whose dispatcher lets each test
 * replace or edit the provider's reply for a path or a path-plus-action pair. The default zone is
 * moved for each test and put back afterwards. The tests cover Xtream and M3U loading with extra
 * channels, M3U parsing rules, the panel proxy fallback, strict refresh, and the guide chain of
 * short EPG, data table and XMLTV with its cache.
 */
package com.raldenia.plus

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** CatalogRepository as MainActivity builds it, with TestProvider as the IPTV provider and the panel. */
@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {
    private val provider = TestProvider()
    /** Answers a test puts over the provider's, by "path" or "path action"; each gets the provider's own answer. */
    private val answers = mutableMapOf<String, (MockResponse) -> MockResponse>()
    /**
     * Read when the instance is built, before start changes the default, so stop can restore the
     * zone the other tests expect.
     */
    private val deviceZone = TimeZone.getDefault()
    private lateinit var repo: CatalogRepository
    /**
     * Truncated to whole seconds so times survive XMLTV's second precision and epoch-second
     * timestamps exactly, e.g. 1_234_567 ms becomes 1_234_000.
     */
    private val t0 = System.currentTimeMillis() / 1000 * 1000

    @Before fun start() {
        // A device far from the server's zone: guide times only fit when read in the server's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        provider.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // The provider's own reply is always built first, so an override can edit it, as
                // the get_vod_info override does.
                val own = provider.dispatch(request)
                // The "path action" key is tried before the bare path, e.g. "/player_api.php
                // get_vod_streams" before "/player_api.php".
                val answer = answers["${url.encodedPath} ${url.queryParameter("action")}"] ?: answers[url.encodedPath]
                return answer?.invoke(own) ?: own
            }
        }
        // The panel base is the same mock server, so proxy calls land on the provider too; trimEnd
        // drops the slash url("/") ends with.
        PanelClient.base = provider.server.url("/").toString().trimEnd('/')
        repo = CatalogRepository(DeviceIdentity.get(RuntimeEnvironment.getApplication()))
    }

    @After fun stop() {
        TimeZone.setDefault(deviceZone)
        provider.server.shutdown()
    }

    private fun load(link: String, extras: List<ExtraChannel> = emptyList(), strict: Boolean = false) =
        runBlocking { repo.load(ServerList(0, "Lista", link), extras, strictRefresh = strict) }

    /**
     * Null when loading succeeds, else only the thrown message, which is what the assertions
     * compare.
     */
    private fun failure(link: String, strict: Boolean = false) = runCatching { load(link, strict = strict) }.exceptionOrNull()?.message

    /**
     * MockWebServer answers on its own threads, so the list is locked while counting; a request
     * counts when its recorded text contains part anywhere.
     */
    private fun asked(part: String) = synchronized(provider.requests) { provider.requests.count { part in it } }

    private fun url(path: String) = provider.server.url(path).toString()

    private fun body(text: String) = { _: MockResponse -> MockResponse().setBody(text) }

    /**
     * No Content-Encoding header is set, so the reader must recognise gzip from the bytes
     * themselves.
     */
    private fun gzip(text: String) = { _: MockResponse ->
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(text.toByteArray()) }
        MockResponse().setBody(Buffer().write(out.toByteArray()))
    }

    /** XMLTV time of ms, written at a -03:00 offset. */
    private fun xt(ms: Long) = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT-03:00") }.format(Date(ms))

    /**
     * The second, English title lets tests show that only the first title ends up in the expected
     * items.
     */
    private fun programme(channel: String, start: Long, end: Long, title: String, desc: String = "") =
        """<programme start="${xt(start)}" stop="${xt(end)}" channel="$channel"><title lang="pt">$title</title><title lang="en">Other</title><desc>$desc</desc></programme>"""

    @Test fun xtreamAndM3uListsLoadWithGuideSeriesAndFilmDetails() {
        val extras = listOf(ExtraChannel("Pedido Um", link = "http://127.0.0.1:9/p1.m3u8"))
        val xtream = load(provider.xtreamLink, extras)
        // Extra channels come first in both lists, under their own "extra" category, with ids like
        // extra_0.
        assertEquals(listOf("extra" to "✳ PEDIDOS", "1" to "Esportes", "2" to "Notícias", "3" to "Adultos XXX"), xtream.liveCategories.map { it.id to it.name })
        assertEquals(listOf("extra_0", "101", "102", "103", "104", "105"), xtream.liveItems.map { it.id })
        assertEquals(MediaKind.EXTRA, xtream.liveItems[0].kind)
        assertEquals(listOf("10" to "Ação"), xtream.vodCategories.map { it.id to it.name })
        assertEquals(listOf("Zorro:mp4:100", "Alfa:mkv:200"), xtream.vodItems.map { "${it.name}:${it.ext}:${it.added}" })
        assertEquals(listOf("Drama"), xtream.seriesCategories.map { it.name })
        assertEquals(listOf("301" to "Dark"), xtream.seriesItems.map { it.id to it.name })
        // Taken from server_info.timezone in the provider's player_api answer.
        assertEquals("UTC", xtream.epgTimezone)

        val m3u = load(provider.m3uLink, extras)
        assertEquals(listOf("✳ PEDIDOS", "Notícias", "Praia"), m3u.liveCategories.map { it.name })
        assertEquals(listOf("Pedido Um", "Globo News", "Câmera da Praia"), m3u.liveItems.map { it.name })
        assertEquals(listOf("Ação"), m3u.vodCategories.map { it.name })
        assertEquals(listOf("Zorro"), m3u.vodItems.map { it.name })
        assertEquals(listOf("Séries"), m3u.seriesCategories.map { it.name })
        assertEquals(listOf("Dark"), m3u.seriesItems.map { it.name })

        // Changing the password makes the provider answer with auth "0", which XtreamCatalogLoader
        // turns into this message.
        assertEquals("Servidor recusou usuário e senha", failure(provider.xtreamLink.replace("password=demo", "password=errada")))
        assertEquals("Link não devolveu uma lista M3U válida", failure(url("/xmltv.php")))

        // Now and next from the short EPG (base64 titles, times in the server's zone), else from XMLTV.
        answers["/xmltv.php"] = body("<tv>" + programme("sportv", t0 - 600_000, t0 + 1_200_000, "Jogo ao vivo") + programme("sportv", t0 + 1_200_000, t0 + 4_800_000, "Pós-jogo") + "</tv>")
        val short = runBlocking { repo.epg(xtream, "102") }
        assertEquals(listOf("Grêmio x Internacional", "Resenha"), short.map { it.title })
        assertEquals("Brasileirão", short[0].description)
        // With the device zone in Tokyo, reading the short EPG in the wrong zone would shift these
        // times by hours and fail this check.
        assertTrue(short[0].startMs <= t0 && short[0].endMs > t0)
        assertEquals(listOf("Jogo ao vivo", "Pós-jogo"), runBlocking { repo.epg(xtream, "103") }.map { it.title })

        val series = runBlocking { repo.seriesInfo(xtream, xtream.seriesItems.single()) }
        assertEquals("Uma cidade alemã.", series.plot)
        assertEquals(mapOf(1 to listOf("Segredos", "Mentiras"), 2 to listOf("Sombras")), series.seasons.mapValues { s -> s.value.map { it.title } })

        // Edits the provider's own film answer by putting a subtitle list at the front of
        // movie_data; the relative URL is expected resolved against the server and pt_BR turned
        // into pt-BR.
        answers["/player_api.php get_vod_info"] = { own ->
            MockResponse().setBody(own.getBody()!!.readUtf8().replace("\"movie_data\":{", """"movie_data":{"subtitles":[{"url":"/sub/201.srt","language":"pt_BR","label":"Português"}],"""))
        }
        val film = runBlocking { repo.vodInfo(xtream, xtream.vodItems.first { it.id == "201" }) }
        assertEquals("Um herói mascarado.", film.plot)
        assertEquals("Antonio Banderas", film.cast)
        assertEquals(url("/img/zorro.jpg"), film.backdrop)
        assertEquals("abc123", film.trailer)
        assertEquals(listOf(ExternalSubtitle(url("/sub/201.srt"), "application/x-subrip", "pt-BR", "Português")), film.subtitles)
    }

    @Test fun m3uKindsEpisodesAndItsOwnGuide() {
        // Lines cover a URL with no #EXTINF (skipped), an #EXTINF replaced by the next one before
        // any URL, a film by group, SxxEyy episodes in either case, and a series entry without a
        // pattern.
        answers["/rules.m3u"] = body(
            """
            #EXTM3U x-tvg-url="guia.xml.gz"
            http://127.0.0.1:9/sem-extinf.ts
            #EXTINF:-1 tvg-id="c1",Canal Um
            http://127.0.0.1:9/live/1.ts
            #EXTINF:-1 group-title="Perdido",Substituído
            #EXTINF:-1 group-title="Filmes",Filme Solto
            http://127.0.0.1:9/files/solto.MKV?token=1
            #EXTINF:-1 group-title="Séries",Show S02E03
            http://127.0.0.1:9/series/u/p/s23.mp4
            #EXTINF:-1 group-title="Séries",Show s01e01
            http://127.0.0.1:9/series/u/p/s11.mp4
            #EXTINF:-1 group-title="Séries",Avulsa
            http://127.0.0.1:9/series/u/p/a.mkv
            """.trimIndent()
        )
        val catalog = load(url("/rules.m3u"))
        // Canal Um has no group-title, so it falls into "Sem categoria" and keeps tvg-id c1 as its
        // guide id.
        assertEquals(listOf("Canal Um:Sem categoria:c1"), catalog.liveItems.map { "${it.name}:${catalog.liveCategories.single { c -> c.id == it.categoryId }.name}:${it.epgId}" })
        assertEquals(listOf("Filme Solto"), catalog.vodItems.map { it.name })
        assertEquals(listOf("Filmes"), catalog.vodCategories.map { it.name })
        assertEquals(listOf("Show", "Avulsa"), catalog.seriesItems.map { it.name })
        fun seasons(name: String) = runBlocking { repo.seriesInfo(catalog, catalog.seriesItems.single { it.name == name }) }
            .seasons.mapValues { s -> s.value.map { "${it.number}:${it.title}" } }
        // S02E03 gives season 2, episode 3; an entry without SxxEyy becomes season 1, episode 1.
        assertEquals(mapOf(1 to listOf("1:Show s01e01"), 2 to listOf("3:Show S02E03")), seasons("Show"))
        assertEquals(mapOf(1 to listOf("1:Avulsa")), seasons("Avulsa"))

        // The list's own guide (header x-tvg-url, relative, gzip) gives the channel's programmes.
        assertEquals(listOf(url("/guia.xml.gz")), catalog.epgUrls)
        // The second programme has no desc text, so its expected description is empty.
        answers["/guia.xml.gz"] = gzip("<tv>" + programme("c1", t0 - 600_000, t0 + 600_000, "Agora", "Ao vivo") + programme("c1", t0 + 600_000, t0 + 1_800_000, "Depois") + "</tv>")
        assertEquals(
            listOf(EpgItem("Agora", "Ao vivo", t0 - 600_000, t0 + 600_000), EpgItem("Depois", "", t0 + 600_000, t0 + 1_800_000)),
            runBlocking { repo.epg(catalog, catalog.liveItems.single().id) }
        )
    }

    @Test fun xtreamFallsBackToThePanelAndToEmptyListsUnlessStrict() {
        // Direct failure goes to the panel's proxy, whose refusal is the message.
        assertEquals("HTTP 403: recusado", failure(url("/sumiu.m3u")))
        // Exactly one proxy request follows the failed direct fetch.
        assertEquals(1, asked("/api/proxy"))

        // Outside strict mode the failed action gives an empty list while the other six requests
        // still fill live and series.
        answers["/player_api.php get_vod_streams"] = { MockResponse().setResponseCode(500) }
        val partial = load(provider.xtreamLink)
        assertTrue(partial.vodItems.isEmpty())
        assertEquals(5, partial.liveItems.size)
        assertEquals(1, partial.seriesItems.size)
        assertEquals("Não foi possível atualizar todos os conteúdos da lista", failure(provider.xtreamLink, strict = true))
        // "{}" is valid JSON but not an array, so arr's own error is wrapped and the caller sees
        // the same outer message as for the 500.
        answers["/player_api.php get_vod_streams"] = body("{}")
        assertEquals("Não foi possível atualizar todos os conteúdos da lista", failure(provider.xtreamLink, strict = true))
    }

    @Test fun guideEscalatesAndIsCachedAndParsed() {
        val catalog = load(provider.xtreamLink)
        // The short EPG has now and next: nothing further is asked.
        assertEquals(2, runBlocking { repo.epg(catalog, "102") }.size)
        assertEquals(0, asked("get_simple_data_table"))
        assertEquals(0, asked("/xmltv.php"))

        // Channel 103: empty short EPG, the data table has only now (epoch seconds, a plain title
        // that looks like base64), XMLTV gives next (with an offset); the past and other channels are left out.
        answers["/player_api.php get_simple_data_table"] = body(
            """{"epg_listings":[{"title":"Jogo","description":"${Base64.encodeToString("Ao vivo".toByteArray(), Base64.NO_WRAP)}",
            "start_timestamp":"${(t0 - 600_000) / 1000}","stop_timestamp":"${(t0 + 1_200_000) / 1000}"}]}"""
        )
        // From is t0 − 6 h, so "Antigo", ending at t0 − 8 h, is dropped; "outro" is dropped
        // because channel 103 does not ask for it.
        answers["/xmltv.php"] = body(
            "<tv>" + programme("sportv", t0 - 9 * 3_600_000L, t0 - 8 * 3_600_000L, "Antigo") +
                programme("sportv", t0 + 1_200_000, t0 + 4_800_000, "Pós-jogo", "Análise") + programme("outro", t0, t0 + 600_000, "Outro") + "</tv>"
        )
        // The title stays as sent while the description is decoded from base64; now comes from the
        // data table and next from XMLTV.
        val expected = listOf(EpgItem("Jogo", "Ao vivo", t0 - 600_000, t0 + 1_200_000), EpgItem("Pós-jogo", "Análise", t0 + 1_200_000, t0 + 4_800_000))
        assertEquals(expected, runBlocking { repo.epg(catalog, "103") })
        assertEquals(listOf(1, 1, 1), listOf(asked("stream_id=103&action=get_short_epg"), asked("get_simple_data_table"), asked("/xmltv.php")))
        // The repeated call is served from the cache, so the three request counts stay at 1.
        assertEquals(expected, runBlocking { repo.epg(catalog, "103") })
        assertEquals(listOf(1, 1, 1), listOf(asked("stream_id=103&action=get_short_epg"), asked("get_simple_data_table"), asked("/xmltv.php")))
        // After invalidation every source is asked again, raising each count to 2.
        repo.invalidateCaches()
        assertEquals(expected, runBlocking { repo.epg(catalog, "103") })
        assertEquals(listOf(2, 2, 2), listOf(asked("stream_id=103&action=get_short_epg"), asked("get_simple_data_table"), asked("/xmltv.php")))

        // Asking only for "outro" keeps just that channel; its programme starts at t0, inside the
        // window.
        val guide = runBlocking { XmlTvClient.load(GuideSources.forCatalog(catalog).single(), setOf("outro"), t0) }
        assertEquals(mapOf("outro" to listOf(EpgItem("Outro", "", t0, t0 + 600_000))), guide)

        // Date-time strings are read in the server's zone; an unknown zone means the device's.
        val day = mapOf("start" to "2026-01-01 12:00:00", "stop" to "2026-01-01 13:00:00")
        // Noon read at UTC−3 is 15:00 UTC; the unknown zone at 691 falls back to the device's
        // Tokyo, UTC+9, making it 03:00 UTC, 12 hours earlier.
        assertEquals(1_767_279_600_000, EpgParser.start(day, "America/Sao_Paulo"))
        assertEquals(1_767_283_200_000, EpgParser.end(day, "America/Sao_Paulo"))
        assertEquals(1_767_236_400_000, EpgParser.start(day, "Marte/Olimpo"))
        // Plain text helper: base64 input is decoded back to the original UTF-8 text.
        assertEquals("Grêmio", EpgParser.text(Base64.encodeToString("Grêmio".toByteArray(), Base64.NO_WRAP)))
    }
}
