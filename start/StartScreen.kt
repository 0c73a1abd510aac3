package com.raldenia.plus

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start, run by start/run.sh (not a test): RaldeNiaApp and MainActivity in Robolectric
 * as a television screen, with the stand-ins of stubs/ on this machine. It lets the start run (the
 * intro, then the entry gate asking the panel), prints the texts on the screen and saves a PNG of it.
 * With -Dlist=<link>, the try then goes on behind the gate by its own call to onAllowed, as a
 * released answer listing that link would, and shows home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(activity, "start")
        // The intro ends when its video does, or after its 45 s limit.
        for (second in 1..46) if (activity.currentRoute == "intro") looper.idleFor(Duration.ofSeconds(1))
        val status = activity.root.findViewWithTag<TextView>("entry_status")
        waitUntil { status == null || !status.text.startsWith("Verificando") }
        show(activity, "gate")
        val list = System.getProperty("list").orEmpty()
        if (list.isBlank()) return
        activity.onAllowed(ActivationResponse(ok = true, listas = listOf(ServerList(0, "Lista", list))))
        waitUntil { activity.currentRoute != "loading" }
        waitUntil(8_000) { false }
        show(activity, "home")
        System.getProperty("route")?.let { route ->
            activity.open(route)
            waitUntil(4_000) { false }
            show(activity, route)
        }
    }

    private fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            looper.idle()
            Thread.sleep(20)
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotBlank() }

    private fun show(activity: MainActivity, name: String) {
        val screen = activity.window.decorView
        println("== $name (route \"${activity.currentRoute}\")")
        texts(screen).forEach { println("   $it") }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/screen-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   saved ${file.absolutePath}")
    }
}
