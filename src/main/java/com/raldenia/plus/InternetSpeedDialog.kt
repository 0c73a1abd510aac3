/*
 * Builds and shows a speed-test dialog for TV-style navigation: a large live speed figure, a
 * metrics line, a status line, and start/close buttons. The start button launches
 * InternetSpeedTest.run on the activity's lifecycleScope, and every snapshot it reports is posted
 * to the main thread and passed to render. The local variables running, generation and closed are
 * shared by the click handlers, the posted renders and the callback given to TvDialogs.show. A
 * render or a button reset only takes effect if the dialog is still open and no newer run or close
 * has happened since.
 */
package com.raldenia.plus

import android.annotation.SuppressLint
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Teste de velocidade da conexão: mede download, upload e ping contra a rede
 * da Cloudflare.
 */
object InternetSpeedDialog {
    fun show(activity: AppCompatActivity) {
        // Returns before building any views if the activity is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return

        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(UiKit.dp(activity, 4), 0, UiKit.dp(activity, 4), 0)
            addView(
                UiKit.muted(
                    activity,
                    "Mede a conexão deste aparelho com a rede Cloudflare. Até 34 MB por teste.",
                    13f
                )
            )
        }

        val speedView = UiKit.fittedTitle(activity, "— Mbps", 24, 38).apply {
            setTextColor(0xFFFFD457.toInt())
            maxLines = 1
            gravity = Gravity.CENTER_VERTICAL
        }
        body.addView(
            speedView,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                UiKit.dp(activity, 57)
            )
        )

        val metricsView = UiKit.muted(
            activity,
            "Download: —  ·  Upload: —  ·  Ping (HTTP): —",
            13f
        ).apply {
            setTextColor(0xFFEDE7D9.toInt())
        }
        body.addView(metricsView)

        val statusView = UiKit.muted(activity, "Selecione INICIAR TESTE para medir.", 12f).apply {
            setPadding(0, UiKit.dp(activity, 5), 0, UiKit.dp(activity, 5))
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        body.addView(statusView)

        val actions = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        val startButton = UiKit.button(activity, "INICIAR TESTE", true)
        startButton.id = View.generateViewId()
        val closeButton = UiKit.button(activity, "FECHAR").apply {
            id = View.generateViewId()
        }
        actions.addView(
            startButton,
            LinearLayout.LayoutParams(0, UiKit.dp(activity, 44), 1f).apply {
                rightMargin = UiKit.dp(activity, 8)
            }
        )
        actions.addView(
            closeButton,
            LinearLayout.LayoutParams(0, UiKit.dp(activity, 44), 1f)
        )
        body.addView(
            actions,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        // Os botões têm IDs reais e vínculo de foco explícito. Assim D-pad esquerda/direita
        // alterna entre INICIAR e FECHAR sem depender apenas da ordem interna da árvore.
        startButton.nextFocusRightId = closeButton.id
        closeButton.nextFocusLeftId = startButton.id

        // running holds the current test job. generation is bumped on every start and on close, so
        // older runs can tell they are stale. closed makes any queued work stop once the callback
        // below has run.
        var running: Job? = null
        var generation = 0
        var closed = false
        lateinit var dialog: Dialog
        // Dismisses the dialog if the activity is destroyed while it is showing. The callback
        // passed to TvDialogs.show removes this observer again, so it is not kept on the
        // activity's lifecycle after that.
        val lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                dialog.dismiss()
            }
        }

        dialog = TvDialogs.show(
            activity,
            "TESTE DE VELOCIDADE",
            body,
            {
                // Bumping generation here makes the thisRun checks in queued posts and in finally
                // fail. For example, run 1 captured 1, and closing moves generation to 2, so run
                // 1's late snapshots are dropped.
                closed = true
                generation++
                running?.cancel()
                activity.lifecycle.removeObserver(lifecycleObserver)
            },
            null
        )
        activity.lifecycle.addObserver(lifecycleObserver)

        closeButton.setOnClickListener { dialog.dismiss() }
        startButton.setOnClickListener {
            // Ignores repeated presses while a test job is still active.
            if (running?.isActive == true) return@setOnClickListener
            generation++
            val thisRun = generation
            // The start button is disabled and dimmed for the whole run. Focus moves to FECHAR so
            // the D-pad does not stay on a view that cannot be pressed.
            startButton.isEnabled = false
            startButton.alpha = 0.55f
            closeButton.requestFocus()
            // Shows the PING state straight away, before the coroutine delivers its first
            // snapshot.
            render(
                InternetSpeedTest.Snapshot(phase = InternetSpeedTest.Phase.PING),
                speedView,
                metricsView,
                statusView
            )
            running = activity.lifecycleScope.launch {
                try {
                    val test = InternetSpeedTest()
                    test.run { snapshot ->
                        // O progresso é repintado na thread principal via post.
                        body.post {
                            // Drops the snapshot if the dialog was closed, a newer run started, or
                            // the dialog is no longer showing.
                            if (!closed && generation == thisRun && dialog.isShowing) {
                                render(snapshot, speedView, metricsView, statusView)
                            }
                        }
                    }
                } finally {
                    // Re-enables the button whether the test ended normally, threw, or was
                    // cancelled. This only happens if the dialog is still open and this is still
                    // the latest run.
                    if (!closed && generation == thisRun) {
                        startButton.isEnabled = true
                        startButton.alpha = 1f
                        startButton.text = "TESTAR NOVAMENTE"
                    }
                }
            }
        }

        // The focus request is posted rather than made directly, so it runs on a later main-thread
        // pass after show has returned.
        startButton.post {
            if (!closed) startButton.requestFocus()
        }
    }

    /**
     * Maps a snapshot onto the three text views. Values that are missing show as "—".
     */
    @SuppressLint("SetTextI18n")
    internal fun render(
        value: InternetSpeedTest.Snapshot,
        speedView: TextView,
        metricsView: TextView,
        statusView: TextView
    ) {
        // During DOWNLOAD the big figure shows the instantaneous rate, falling back to the running
        // download result. In every other phase it shows the download result. For example, in
        // UPLOAD with downloadMbps 48.26 it shows "48,3 Mbps".
        val liveMbps = if (value.phase == InternetSpeedTest.Phase.DOWNLOAD) {
            value.currentMbps ?: value.downloadMbps
        } else {
            value.downloadMbps
        }
        speedView.text = formatMbps(liveMbps)
        metricsView.text = "Download: ${formatMbps(value.downloadMbps)}  ·  Upload: ${formatMbps(value.uploadMbps)}  ·  Ping (HTTP): ${value.pingMs?.let { "$it ms" } ?: "—"}"
        // The status text is tinted differently only in the ERROR phase. In that phase it shows
        // the snapshot's error text instead of a fixed message.
        statusView.setTextColor(
            if (value.phase == InternetSpeedTest.Phase.ERROR) 0xFFFFBE81.toInt() else 0xFFCEC5B1.toInt()
        )
        statusView.text = when (value.phase) {
            InternetSpeedTest.Phase.READY -> "Selecione INICIAR TESTE para medir."
            InternetSpeedTest.Phase.PING -> "Medindo a latência…"
            InternetSpeedTest.Phase.DOWNLOAD -> "Medindo download…"
            InternetSpeedTest.Phase.UPLOAD -> "Medindo upload…"
            InternetSpeedTest.Phase.COMPLETE -> "Teste concluído. Estimativa da conexão com a Cloudflare."
            InternetSpeedTest.Phase.ERROR -> value.error
        }
    }

    /**
     * Uses one decimal place with the pt-BR locale, so the decimal separator is a comma: 7.05
     * gives "7,1 Mbps" (or "7,0" depending on rounding of the binary value), and null gives "—
     * Mbps".
     */
    private fun formatMbps(value: Double?): String =
        value?.let { String.format(Locale("pt", "BR"), "%.1f", it) + " Mbps" } ?: "— Mbps"
}
