/*
 * Robolectric tests for the lists screen, the settings rows and clearing stored history by kind,
 * each run against a fresh TestProvider whose server is shut down afterwards. Views are found by
 * text prefix, and every tap idles the main looper before and after the click, so posted work has
 * run both when the view is looked up and when the test reads the result. The dialog property
 * re-reads the latest dialog on each access, so it follows whichever dialog a tap has just opened.
 * The pin helper chains a row tap, a typed code in the field tagged "pin_field", and a confirm.
 */
package com.raldenia.plus

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class ListsSettingsTest {
    private val provider = TestProvider()

    @After fun stop() = provider.server.shutdown()

    /**
     * Matches on a text prefix, so labels that carry a current value after a colon still match
     * their row name.
     */
    private fun View.find(prefix: String): View? = when {
        this is TextView && text.startsWith(prefix) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(prefix) }
        else -> null
    }

    private fun tap(root: View, prefix: String) {
        shadowOf(Looper.getMainLooper()).idle()
        // On a miss, the failure message lists every text on screen.
        checkNotNull(root.find(prefix)) { "no $prefix in ${texts(root)}" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val dialog: View get() = ShadowDialog.getLatestDialog().window!!.decorView

    private fun pin(activity: MainActivity, code: String) {
        tap(activity.root, "Conteúdo adulto")
        dialog.findViewWithTag<EditText>("pin_field").setText(code)
        tap(dialog, "LIBERAR")
    }

    /**
     * Opens the live route and returns every text on it, which includes the category names.
     */
    private fun liveCategories(activity: MainActivity): List<String> {
        activity.open("live")
        return texts(activity.root)
    }

    @Test fun listsShowSwitchAndKeepTheCatalogWhenARefreshFails() {
        val activity = behindGate(provider)
        activity.open("lists")
        // The active list is marked with "✓" followed by two spaces.
        assertTrue(texts(activity.root).containsAll(listOf("✓  Lista de teste", "Segunda", "ATUALIZAR")))
        tap(activity.root, "Segunda")
        waitFor { activity.currentRoute == "home" }
        // Picking a list returns home and persists its index (1 for the second list).
        assertEquals(1, AppPrefs.activeListIndex)
        assertEquals("Segunda", activity.catalog!!.server.nome)
        assertTrue("Segunda" in texts(activity.root))
        assertTrue(activity.catalog!!.liveItems.any { it.name == "Câmera da Praia" })

        // From here the provider fails, and the refresh error carries an "HTTP 500" message.
        provider.down = true
        activity.open("lists")
        assertTrue("✓  Segunda" in texts(activity.root))
        val before = activity.catalog
        tap(activity.root, "ATUALIZAR")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && "Não foi possível atualizar" in texts(dialog) }
        assertTrue(texts(dialog).any { it.startsWith("HTTP 500") })
        // A failed refresh shows a dialog but keeps the same catalog object and stays on the lists
        // route.
        assertSame(before, activity.catalog)
        assertEquals("lists", activity.currentRoute)
    }

    @Test fun settingsSurviveARecreateAndActWhereRead() {
        AppPrefs.introCompleted = true
        val controller = launch(provider)
        controller.get().onAllowed(ActivationResponse(ok = true, listas = listOf(ServerList(0, "Lista de teste", provider.xtreamLink))))
        waitFor { controller.get().currentRoute == "home" }
        var activity = controller.get()
        // The adult category is hidden until the PIN is entered.
        assertFalse("Adultos XXX" in liveCategories(activity))

        activity.open("settings")
        tap(activity.root, "Qualidade preferida")
        tap(dialog, "Full HD")
        tap(activity.root, "Idioma")
        tap(dialog, "Inglês")
        // Each tap toggles its row; after the recreate, "Buffer alto" reads off while the other
        // three read on.
        for (row in listOf("Buffer alto", "Pular abertura", "Exigir tela", "Iniciar com o aparelho")) tap(activity.root, row)
        pin(activity, "1234")
        // A wrong PIN shows an error in the dialog and leaves showAdult false; "0000" is accepted
        // because no hash has been stored yet.
        assertTrue("PIN INCORRETO" in texts(dialog))
        assertFalse(AppPrefs.showAdult)
        pin(activity, "0000")
        assertTrue(AppPrefs.showAdult)
        tap(activity.root, "Alterar PIN adulto")
        // Changing the PIN takes the current one first, then the new one, and stores a hash that
        // AdultPin.matches accepts for the identity code and "4321".
        dialog.findViewWithTag<EditText>("pin_field").setText("0000")
        tap(dialog, "CONTINUAR")
        dialog.findViewWithTag<EditText>("pin_field").setText("4321")
        tap(dialog, "SALVAR")
        assertTrue(AdultPin.matches(activity.identity.code, "4321", AppPrefs.adultPinHash))

        controller.recreate()
        activity = controller.get()
        // A recreate keeps the settings route, and every label shows the values just set.
        assertEquals("settings", activity.currentRoute)
        assertTrue(texts(activity.root).containsAll(listOf("Qualidade preferida: Full HD", "Buffer alto: Desligado",
            "Idioma de áudio e legendas: Inglês", "Pular abertura: Ligado", "Exigir tela de entrada: Ligado",
            "Iniciar com o aparelho: Ligado", "Conteúdo adulto: Visível")))
        assertTrue("Adultos XXX" in liveCategories(activity))

        // "fhd": choosing SporTV HD plays its FHD variant.
        shadowOf(Looper.getMainLooper()).idle()
        val rows = ArrayList<View>()
        // Several views can carry this content description, so only the one with a click listener
        // is clicked.
        activity.root.findViewsWithText(rows, "SporTV HD", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        rows.first { it.contentDescription == "SporTV HD" && it.hasOnClickListeners() }.performClick()
        val spec = Gson().fromJson(shadowOf(activity).nextStartedActivity.getStringExtra("player_spec"), PlayerSpec::class.java)
        // With Full HD preferred, the spec opens the FHD title rather than the HD one that was
        // clicked.
        assertEquals("SporTV FHD", spec.title)

        // Start on boot opens MainActivity only while it is on.
        val app = RuntimeEnvironment.getApplication()
        assertTrue(Manifest.permission.RECEIVE_BOOT_COMPLETED in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        // Finds the single receiver declared for BOOT_COMPLETED in this package, builds it by
        // reflection, delivers the broadcast, and returns the activity it started, or null.
        fun boot(): Intent? {
            val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)
            val declared = app.packageManager.queryBroadcastReceivers(boot, 0).single().activityInfo.name
            (Class.forName(declared).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, boot)
            return shadowOf(app).nextStartedActivity
        }
        assertEquals(MainActivity::class.java.name, boot()!!.component!!.className)
        activity.open("settings")
        tap(activity.root, "Iniciar com o aparelho")
        // Once the row is switched off, the same broadcast starts nothing.
        assertNull(boot())
    }

    @Test fun clearingByKind() {
        fun spec(kind: MediaKind, id: String) = PlayerSpec(kind, id, id, sources = emptyList())
        // Recents are added in the order LIVE, EXTRA, VOD, EPISODE.
        listOf(MediaKind.LIVE, MediaKind.EXTRA, MediaKind.VOD, MediaKind.EPISODE).forEach { AppPrefs.addRecent(spec(it, it.name)) }
        AppPrefs.clearRecentByKind(MediaKind.LIVE)
        // The list reads newest first, and clearing LIVE also leaves EXTRA out of the result.
        assertEquals(listOf(MediaKind.EPISODE, MediaKind.VOD), AppPrefs.recent().map { it.kind })
        // Progress entries are keyed by the kind name here, so the map's keys read as kind names.
        listOf(MediaKind.VOD, MediaKind.EPISODE, MediaKind.EXTRA).forEach { AppPrefs.saveProgress(ProgressEntry(it.name, spec(it, it.name), 5_000, 60_000, 1)) }
        AppPrefs.clearProgressByKind(MediaKind.VOD)
        assertEquals(setOf("EPISODE", "EXTRA"), AppPrefs.progressMap().keys)
        AppPrefs.clearProgressByKind(MediaKind.LIVE)
        // Clearing a kind that has no entries changes nothing.
        assertEquals(setOf("EPISODE", "EXTRA"), AppPrefs.progressMap().keys)
    }
}
