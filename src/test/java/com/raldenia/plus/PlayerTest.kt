/*
 * Robolectric tests for how playback is launched and how PlayerActivity behaves. PlayerActivity is
 * built from a spec serialized to JSON in the "player_spec" extra, and playUntil advances the main
 * looper clock in 100 ms steps so the player's timers and retries run. The tests check that http
 * sources go to WebPlayerActivity while other schemes go to PlayerActivity, that a missing or
 * broken spec closes the screen, how many times each failing source is tried for live content
 * versus a film, and how film progress is saved, offered for resume, shown in history and dropped
 * near the end.
 */
package com.raldenia.plus

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import com.google.gson.Gson
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class PlayerTest {
    private val provider = TestProvider()

    @After fun stop() = provider.server.shutdown()

    private fun spec(intent: Intent) = Gson().fromJson(intent.getStringExtra("player_spec"), PlayerSpec::class.java)

    /**
     * setup() takes the activity through create, start and resume, so its player already exists
     * when the test reads it.
     */
    private fun player(intent: Intent) = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()

    private fun player(spec: PlayerSpec) = player(Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
        .putExtra("player_spec", Gson().toJson(spec)))

    /** Like waitFor, with the clock running on, so the player's own timers fire. */
    private fun playUntil(done: () -> Boolean) = waitFor(60_000) { done().also { if (!it) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) } }

    /**
     * This matches by prefix, unlike the exact match in HomeTest.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.startsWith(text) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    @Test fun launchesOpenTheWebPlayerForHttpAndPlayerActivityForOtherSchemes() {
        val activity = behindGate(provider, provider.m3uLink)
        val live = activity.catalog!!.liveItems
        val started = shadowOf(activity)
        activity.playLive(live.first { it.name == "Globo News" })
        val web = started.nextStartedActivity
        assertEquals(WebPlayerActivity::class.java.name, web.component!!.className)
        assertEquals("Globo News", spec(web).title)
        // The web player receives the server's /live/news.ts URL as its first source.
        assertEquals(provider.server.url("/live/news.ts").toString(), spec(web).sources.first().url)

        activity.playLive(live.first { it.name == "Câmera da Praia" })
        val udp = started.nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, udp.component!!.className)
        val camera = player(udp)
        // For the udp channel, the player's current media item uses the udp URI unchanged.
        assertEquals("udp://127.0.0.1:9", camera.get().player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Pausing, stopping and destroying takes the activity through its lifecycle before the
        // next players are built.
        camera.pause().stop().destroy()

        // A missing or broken spec closes the screen.
        assertTrue(player(Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)).get().isFinishing)
        // A "{" extra is malformed JSON, so the activity finishes just as it does with no extra at
        // all.
        assertTrue(player(udp.putExtra("player_spec", "{")).get().isFinishing)
    }

    @Test fun transportErrorsAreRetriedOnLiveThenTheNextSourceIsTriedUntilNoneIsLeft() {
        // PanelClient.base points at the mock server for this test.
        PanelClient.base = provider.server.url("/").toString().trimEnd('/')
        val sources = listOf("1.ts", "2.ts").map { PlayerSource(provider.server.url("/off/$it").toString()) }
        fun failures(kind: MediaKind): List<String> {
            // Builds a player for the given kind over both failing sources and records the last
            // path segment of each request that fails.
            val activity = player(PlayerSpec(kind, "7", "Falha", sources = sources)).get()
            val failed = mutableListOf<String>()
            activity.player!!.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    // Every error must be a network connection failure whose cause is an
                    // HttpDataSourceException, so its DataSpec shows which source failed.
                    assertEquals(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, error.errorCode)
                    failed += (error.cause as HttpDataSource.HttpDataSourceException).dataSpec.uri.lastPathSegment!!
                }
            })
            val message = activity.window.decorView.findViewWithTag<TextView>("player_message")
            // The error message only appears once every source has run out.
            playUntil { message.visibility == View.VISIBLE }
            assertEquals("Não foi possível reproduzir este conteúdo.", message.text)
            return failed
        }
        // Live: each source is tried again twice before the next; a film moves on at once.
        assertEquals(listOf("1.ts", "1.ts", "1.ts", "2.ts", "2.ts", "2.ts"), failures(MediaKind.LIVE))
        assertEquals(listOf("1.ts", "2.ts"), failures(MediaKind.VOD))
    }

    @Test fun aFilmLeftMidwayOffersToContinueAndIsForgottenNearItsEnd() {
        PanelClient.base = provider.server.url("/").toString().trimEnd('/')
        // Two minutes of A-law sound at 8 kHz: no decoder here, so the clock alone moves it on.
        val size = 8000 * 120
        val wav = File.createTempFile("filme", ".wav").apply { deleteOnExit() }
        // The 44-byte WAV header: RIFF size 36 + data, a 16-byte fmt chunk, format code 6, 1
        // channel, 8000 Hz, 8000 bytes/s, block align 1, 8 bits, then the data chunk size.
        wav.writeBytes(ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(6).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(size).array())
        // Starting at 60 s, the saved position below can only fall between 60 and 65 s.
        val film = player(PlayerSpec(MediaKind.VOD, "201", "Zorro", sources = listOf(PlayerSource(wav.toURI().toString())), startPositionMs = 60_000))
        playUntil { film.get().player!!.duration > 0 }
        film.pause()
        // Pausing is enough to store progress, under the key "vod:201".
        val saved = AppPrefs.progressMap()["vod:201"]!!
        assertEquals(120_000L, saved.durationMs)
        assertTrue(saved.positionMs in 60_000L..65_000L)

        // Its next play asks whether to continue from there; history lists it.
        val activity = behindGate(provider)
        // Here the catalog entry with the same id 201 is played, and it resolves to the server's
        // .mp4 URL rather than the WAV file.
        activity.showVodDetail(activity.catalog!!.vodItems.first { it.id == "201" })
        find(activity.root, "▶ ASSISTIR")!!.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // "Continuar de 1:0" is a prefix, so it matches any saved position from 1:00 to 1:09.
        find(ShadowDialog.getLatestDialog().window!!.decorView, "Continuar de 1:0")!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebPlayerActivity::class.java.name, started.component!!.className)
        assertEquals("Zorro", spec(started).title)
        // Resuming passes exactly the saved position as the start.
        assertEquals(saved.positionMs, spec(started).startPositionMs)
        assertTrue(spec(started).sources.first().url.endsWith("/movie/demo/demo/201.mp4"))
        activity.open("history")
        assertTrue(texts(activity.root).any { it.startsWith("Zorro • parou em 1:0") })

        // Left near its end, the film counts as watched.
        film.get().player!!.seekTo(117_000)
        film.stop()
        assertNull(AppPrefs.progressMap()["vod:201"])
    }
}
