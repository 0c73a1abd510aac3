/*
 * Robolectric tests, run in a landscape TV configuration, that drive MainActivity against a
 * TestProvider whose mock server is shut down after every test. Three helpers work together: a
 * depth-first text search over a view tree, readers for the most recent dialog, and gameCards,
 * which waits on both the status label and the row's child count before returning cards in layout
 * order. The tests cover the home route and its games row, how games are detected, ordered and
 * merged across channels, the error page and its retry, and startup routing together with recreate
 * and back handling.
 */
package com.raldenia.plus

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class HomeTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own provider and
     * server; stop shuts that server down afterwards.
     */
    private val provider = TestProvider()

    @After fun stop() = provider.server.shutdown()

    /**
     * Depth-first and in child-index order, it returns the first TextView whose whole text equals
     * the given string. It returns null when nothing matches, including for a leaf that is not a
     * TextView.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Reads the decor view of the most recently shown dialog, so it fails if no dialog has been
     * shown yet.
     */
    private fun dialogTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * The `!!` makes the test fail at once when no view in the dialog carries exactly this text.
     */
    private fun clickInDialog(text: String) = find(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick()

    /** Waits for the games row to settle on [count] games and returns its cards in order. */
    private fun gameCards(activity: MainActivity, count: Int): List<View> {
        // The label uses Portuguese plurals: 1 gives "1 jogo encontrado", while 2 gives "2 jogos
        // encontrados".
        val status = activity.root.findViewWithTag<TextView>("games_status")
        waitFor { status.text == "$count jogo${if (count == 1) "" else "s"} encontrado${if (count == 1) "" else "s"}" }
        val row = activity.root.findViewWithTag<RecyclerView>("games")
        // The label and the row are awaited separately, and cards are then read by child index, so
        // the returned order is the row's layout order.
        waitFor { row.childCount == count }
        return (0 until count).map { row.getChildAt(it) }
    }

    /**
     * Checks the home menu labels, then opens a guide-based game card and picks one channel
     * variant from its dialog.
     */
    @Test fun behindTheGateHomeShowsItsMenuAndTodaysGamesWhoseChannelsCanBePicked() {
        val activity = behindGate(provider)
        assertEquals("home", activity.currentRoute)
        assertTrue(texts(activity.root).containsAll(listOf("Ao vivo", "Filmes", "Séries", "Favoritos", "Listas", "Configurações")))
        val cards = gameCards(activity, 2)
        // From the list's names, and from SporTV's guide: live now, on both of its qualities.
        val fromName = cards.single { it.contentDescription == "Flamengo x Palmeiras" }
        // A single channel is labelled in the singular, "1 canal".
        assertTrue(texts(fromName).last().endsWith("1 canal"))
        val fromGuide = cards.single { it.contentDescription == "Grêmio x Internacional" }
        assertEquals("AO VIVO • 2 canais", texts(fromGuide).last())
        fromGuide.performClick()
        // The dialog shows the game title followed by every channel variant that carries it.
        assertTrue(dialogTexts().containsAll(listOf("Grêmio x Internacional", "SporTV HD", "SporTV FHD")))
        clickInDialog("SporTV FHD")
        // nextStartedActivity takes the queued intent; the spec is a serialized string, so it is
        // checked for the chosen title and the quoted value "103".
        val spec = shadowOf(activity).nextStartedActivity.getStringExtra("player_spec")!!
        assertTrue(spec.contains("SporTV FHD") && spec.contains("\"103\""))
    }

    @Test fun gamesAreDetectedOrderedByStartAndMergedAcrossChannels() {
        val activity = behindGate(provider)
        // Both "vs" and "x" separators count as a game, while a plain channel name does not.
        assertTrue(activity.looksLikeGame("Lakers vs Celtics") && activity.looksLikeGame("Flamengo x Palmeiras"))
        assertFalse(activity.looksLikeGame("SporTV HD"))
        // This is today at 21:30:00.000 local time, which is the start that parseGameFromName must
        // derive from a trailing "21:30".
        val at2130 = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 21); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        assertEquals("Flamengo x Palmeiras" to at2130, activity.parseGameFromName("Flamengo x Palmeiras 21:30"))
        // A name with no time gives a start of 0L, and a name with no separator gives null.
        assertEquals("Grêmio x Internacional" to 0L, activity.parseGameFromName("Grêmio x Internacional"))
        assertNull(activity.parseGameFromName("Globo News"))
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        // Four cases of (start, end): today with end 0 passes; started two days ago but ending an
        // hour from now passes as live; a window that ended yesterday fails; a start tomorrow
        // fails.
        assertTrue(activity.isTodayOrLive(at2130, 0))
        assertTrue(activity.isTodayOrLive(now - 2 * day, now + 3_600_000))
        assertFalse(activity.isTodayOrLive(at2130 - 2 * day, at2130 - day))
        assertFalse(activity.isTodayOrLive(at2130 + day, 0))

        fun channel(id: String, name: String) = MediaItem(id, name, categoryId = "1", kind = MediaKind.LIVE)
        // Replacing the live items and calling showHome rebuilds the row from this four-channel
        // list.
        activity.catalog = activity.catalog!!.copy(liveItems = listOf(
            channel("1", "Bahia x Vitória"), channel("2", "Santos x Corinthians 20:00"),
            channel("3", "Cruzeiro x Atlético 18:00"), channel("4", "SANTOS  x  Corinthians"),
        ))
        activity.showHome()
        val cards = gameCards(activity, 3)
        // There are 3 cards from 4 channels: those with a time come first by start (18:00, then
        // 20:00), and the untimed game comes last.
        assertEquals(listOf("Cruzeiro x Atlético", "Santos x Corinthians", "Bahia x Vitória"), cards.map { it.contentDescription })
        // "Santos x Corinthians 20:00" and "SANTOS  x  Corinthians" merge despite case and extra
        // spaces, so that card counts 2 channels.
        assertTrue(texts(cards[1]).last().endsWith("2 canais"))
        cards[1].performClick()
        // The dialog lists each merged channel under its raw name, including the time suffix and
        // the doubled spaces.
        assertTrue(dialogTexts().containsAll(listOf("Santos x Corinthians 20:00", "SANTOS  x  Corinthians")))
    }

    @Test fun aBrokenListLinkShowsTheErrorPageAndItsRetry() {
        AppPrefs.activeListIndex = 7 // out of range: the first list
        // The same link is later passed to the second activity as well.
        val broken = provider.server.url("/quebrada.m3u").toString()
        val activity = behindGate(provider, broken)
        assertEquals("error", activity.currentRoute)
        // The direct request fails (404), then the panel's proxy refuses: its message is shown.
        assertEquals(listOf("Não foi possível carregar a lista", "HTTP 403: recusado", "TENTAR NOVAMENTE"), texts(activity.root))
        // Retrying loads again and lands on the error route again, so the path is requested twice
        // in total, once per attempt.
        find(activity.root, "TENTAR NOVAMENTE")!!.performClick()
        waitFor { activity.currentRoute == "error" }
        assertEquals(2, provider.requests.count { it.endsWith("/quebrada.m3u") })
        // A failed load leaves no catalog behind.
        assertNull(activity.catalog)
        // The active index picks the second list.
        AppPrefs.activeListIndex = 1
        val second = behindGate(provider, broken)
        // Although the broken link is passed again, index 1 loads the home with the catalog of the
        // list named "Segunda".
        assertEquals("home", second.currentRoute)
        assertEquals("Segunda", second.catalog!!.server.nome)
    }

    /**
     * Covers which route a launch opens, that only a recreate keeps the route and catalog, and the
     * exit confirmation.
     */
    @Test fun startupFollowsThePolicyAndOnlyARecreatedActivityKeepsItsPlace() {
        AppPrefs.skipIntro = true
        AppPrefs.introCompleted = true
        // The first access shows the intro; the second start goes straight to the gate.
        launch(provider).apply { assertEquals("intro", get().currentRoute) }.destroy()
        val second = launch(provider)
        assertEquals("entry", second.get().currentRoute)
        waitFor { texts(second.get().root).contains("Aparelho bloqueado pelo painel de teste") }
        // The entry route stays in place while the test panel's blocked-device message is shown.
        assertEquals("entry", second.get().currentRoute)
        second.destroy()

        AppPrefs.skipIntro = false
        val controller = launch(provider)
        // onAllowed is called directly with a one-list activation, bypassing the panel.
        controller.get().onAllowed(ActivationResponse(ok = true, listas = listOf(ServerList(0, "Lista de teste", provider.xtreamLink))))
        waitFor { controller.get().currentRoute == "home" }
        val catalog = controller.get().catalog!!
        controller.get().open("movies")
        controller.recreate()
        val again = controller.get()
        assertEquals("movies", again.currentRoute)
        // assertSame shows that the recreated activity holds the very same catalog object, not a
        // reloaded copy.
        assertSame(catalog, again.catalog)
        // Back returns home; back on home asks before leaving.
        again.onBackPressedDispatcher.onBackPressed()
        assertEquals("home", again.currentRoute)
        again.onBackPressedDispatcher.onBackPressed()
        assertTrue(dialogTexts().contains("Deseja sair do RaldeNia Plus?"))
        // Opening the exit dialog does not finish the activity; only pressing its exit button
        // does.
        assertFalse(again.isFinishing)
        clickInDialog("SAIR")
        assertTrue(again.isFinishing)

        // A new launch, unlike a recreate, starts again at the intro with no catalog.
        val fresh = launch(provider).get()
        assertEquals("intro", fresh.currentRoute)
        assertNull(fresh.catalog)
    }
}
