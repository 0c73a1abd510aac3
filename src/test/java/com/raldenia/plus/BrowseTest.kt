package com.raldenia.plus

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class BrowseTest {
    private val provider = TestProvider()

    @After fun stop() = provider.server.shutdown()

    /** Lets posted work and a layout pass run. */
    private fun settle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The last text view reading [text] (the top bar comes first on a page). */
    private fun MainActivity.view(text: String) = views(root).filterIsInstance<TextView>().last { it.text.toString() == text }

    private fun MainActivity.click(text: String) { view(text).performClick(); settle() }

    private fun MainActivity.screen(): List<String> { settle(); return texts(root) }

    private fun MainActivity.list() = root.findViewWithTag<RecyclerView>("items")

    /** The names of the item rows shown, in order. */
    private fun MainActivity.rows(): List<String> { settle(); return list().let { rv -> (0 until rv.childCount).map { texts(rv.getChildAt(it)).first() } } }

    private fun MainActivity.row(name: String): ViewGroup {
        settle()
        return list().let { rv -> (0 until rv.childCount).map(rv::getChildAt).first { texts(it).first() == name } as ViewGroup }
    }

    private fun MainActivity.star(name: String) = row(name).findViewWithTag<View>("favorite_view")

    /** The page's texts below the top bar's nine entries. */
    private fun MainActivity.page() = screen().drop(9)

    private fun MainActivity.type(text: String) { root.findViewWithTag<TextView>("search_field").text = text; settle() }

    private fun MainActivity.sortLabel() = root.findViewWithTag<TextView>("sort").text.toString()

    @Test fun eachScreenOpensFromHomeAndShowsTheProvidersItems() {
        val a = behindGate(provider)
        assertEquals("home", a.currentRoute)

        // Live: the first category with its channels' quality labels; the adult category stays hidden.
        a.open("live")
        assertEquals("live", a.currentRoute)
        assertEquals(listOf("Flamengo x Palmeiras 21:30", "SporTV HD", "SporTV FHD"), a.rows())
        assertEquals(listOf("SporTV HD", "HD"), texts(a.row("SporTV HD")))
        assertFalse(a.screen().contains("Adultos XXX"))
        // A focused channel goes to the preview, with the guide's programme now and next.
        a.row("SporTV HD").getChildAt(0).requestFocus()
        waitFor { a.screen().containsAll(listOf("Grêmio x Internacional", "Resenha")) }
        a.click("Notícias")
        assertEquals(listOf("Globo News"), a.rows())
        a.click("Todos")
        assertEquals(listOf("Flamengo x Palmeiras 21:30", "SporTV HD", "SporTV FHD", "Globo News"), a.rows())

        // The sort button switches live to A–Z and keeps it; films keep their own order (recent first).
        a.click("Esportes")
        assertEquals("ORDEM: RECENTES", a.sortLabel())
        a.root.findViewWithTag<View>("sort").performClick()
        assertEquals("ORDEM: A–Z", a.sortLabel())
        assertEquals(listOf("Flamengo x Palmeiras 21:30", "SporTV FHD", "SporTV HD"), a.rows())
        a.open("movies")
        assertEquals("ORDEM: RECENTES", a.sortLabel())
        assertEquals(listOf("Alfa", "Zorro"), a.rows())
        a.open("live")
        assertEquals("ORDEM: A–Z", a.sortLabel())
        assertEquals(listOf("Flamengo x Palmeiras 21:30", "SporTV FHD", "SporTV HD"), a.rows())
        assertTrue(AppPrefs.alphabeticalCatalog(MediaKind.LIVE) && !AppPrefs.alphabeticalCatalog(MediaKind.VOD))

        // The listing's search covers the whole kind, then gives the category back.
        a.type("sportv")
        assertEquals(listOf("SporTV HD", "SporTV FHD"), a.rows())
        assertTrue(a.screen().contains("2 resultados"))
        a.type("quente")
        assertEquals(emptyList<String>(), a.rows())
        assertTrue(a.screen().contains("Nenhum resultado"))
        a.type("")
        assertEquals(3, a.rows().size)

        // Favourites toggled on in the films listing show on the favourites screen, whose star takes them off
        // and puts focus on the star of the row that moves up.
        a.open("movies")
        a.star("Zorro").performClick()
        a.star("Alfa").performClick()
        assertEquals(setOf("VOD:0:201", "VOD:0:202"), AppPrefs.favorites())
        a.open("favorites")
        assertEquals(listOf("Zorro", "Alfa"), a.rows())
        a.star("Zorro").performClick()
        assertEquals(listOf("Alfa"), a.rows())
        assertSame(a.star("Alfa"), a.root.findFocus())
        a.star("Alfa").performClick()
        assertEquals(emptyList<String>(), a.rows())
        assertTrue(AppPrefs.favorites().isEmpty())
        assertTrue(a.screen().contains("Nenhum favorito ainda. Use a estrela ao lado de um canal, filme ou série."))

        // Search over every kind; a film found opens its page, filled in by get_vod_info.
        a.open("search")
        a.type("nada disso")
        assertTrue(a.screen().contains("Nenhum resultado"))
        a.type("ZORRO")
        assertEquals(listOf("Zorro", "FILME"), texts(a.row("Zorro")))
        a.row("Zorro").getChildAt(0).performClick()
        assertEquals("vod_detail", a.currentRoute)
        waitFor { a.screen().contains("Um herói mascarado.") }
        assertTrue(a.screen().containsAll(listOf("Elenco: Antonio Banderas", "Direção: Martin Campbell", "TRAILER")))
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("search", a.currentRoute)

        // A series shows both seasons; choosing the second shows its episode.
        a.open("series")
        assertEquals(listOf("Dark"), a.rows())
        a.row("Dark").getChildAt(0).performClick()
        waitFor { a.currentRoute == "series_detail" }
        assertTrue(a.screen().containsAll(listOf("Temporada 1", "Temporada 2", "E1 • Segredos", "E2 • Mentiras")))
        a.click("Temporada 2")
        assertTrue(a.screen().contains("E1 • Sombras"))
        assertFalse(a.screen().contains("E1 • Segredos"))
    }

    @Test fun adultCategoriesWithShowAdultAndHistoryGroupedByKind() {
        AppPrefs.showAdult = true
        val spec = PlayerSpec(MediaKind.LIVE, "104", "Globo News", "Notícias", sources = listOf(PlayerSource("http://127.0.0.1:9/live/104.ts", "Globo News")))
        AppPrefs.addRecent(spec)
        AppPrefs.addRecent(spec.copy(kind = MediaKind.VOD, mediaId = "202", title = "Alfa"))
        AppPrefs.saveProgress(ProgressEntry("vod:201", PlayerSpec(MediaKind.VOD, "201", "Zorro", sources = emptyList()), 100_000, 0, 1))
        fun episode(id: String, subtitle: String, at: Long) =
            ProgressEntry("ep:$id", PlayerSpec(MediaKind.EPISODE, id, "Dark", subtitle, sources = emptyList(), seriesId = "301"), 65_000, 0, at)
        AppPrefs.saveProgress(episode("3011", "T1 E1 • Segredos", 2))
        AppPrefs.saveProgress(episode("3021", "T2 E1 • Sombras", 3))
        val a = behindGate(provider)

        a.open("live")
        a.click("Adultos XXX")
        assertEquals(listOf("Canal Quente"), a.rows())
        a.open("search")
        a.type("quente")
        assertEquals(listOf("Canal Quente"), a.rows())

        // Channels from the recent list, films and the series' episodes (newest first) from saved progress.
        a.open("history")
        val films = listOf("Filmes", "LIMPAR", "Zorro • parou em 1:40")
        val series = listOf("Séries", "LIMPAR", "Dark", "T2 E1 • Sombras • parou em 1:05", "T1 E1 • Segredos • parou em 1:05")
        assertEquals(listOf("Canais", "LIMPAR", "Globo News • Notícias") + films + series, a.page())
        a.click("Globo News • Notícias")
        assertEquals(WebPlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // Clearing the films, once confirmed, keeps the rest.
        views(a.root).filter { it is TextView && it.text == "LIMPAR" }[1].performClick()
        views(ShadowDialog.getLatestDialog().window!!.decorView).first { it is TextView && it.text == "LIMPAR" }.performClick()
        assertEquals(listOf("Canais", "LIMPAR", "Globo News • Notícias", "Filmes", "Nada por aqui ainda.") + series, a.page())
        assertEquals(setOf("ep:3011", "ep:3021"), AppPrefs.progressMap().keys)
    }

    @Test fun livePreviewOfAnHttpChannelSaysToUseFullScreen() {
        val a = behindGate(provider, provider.m3uLink)
        a.open("live")
        assertEquals(listOf("Globo News"), a.rows())
        // As WebMediaTarget stands, the channel's http address counts as a web page, so there is no preview.
        waitFor { a.screen().contains("Selecione Assistir em tela cheia para abrir aqui no RaldeNia Plus") }
        assertTrue(a.screen().contains("ASSISTIR EM TELA CHEIA"))
        a.click("Assistir em tela cheia")
        assertEquals(WebPlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        a.click("Praia")
        waitFor { a.screen().contains("Prévia indisponível para esta fonte") }

        // Search ignores case and accents.
        a.open("search")
        a.type("CAMERA")
        assertEquals(listOf("Câmera da Praia"), a.rows())
    }
}
