/*
 * Shows a web page or a generated YouTube embed from a JSON player spec in a full-screen WebView
 * and reports the playback state through TelemetryManager. onCreate reads the spec from the
 * intent, builds a header, a message line and the WebView, then loadTarget opens the first source;
 * later main-frame navigations pass through navigate, which replaces target. While the activity is
 * resumed, inspectPlayback runs a script in the page once a second and maps the returned code to a
 * state string, which report sends only when it changes. navigationGeneration makes results from
 * an earlier page stale, and onStop blanks the page and sets reloadOnResume so that onResume loads
 * target again.
 */
package com.raldenia.plus

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson

/**
 * Abre o link cadastrado do pedido dentro da própria tela, em um WebView,
 * e informa o estado da reprodução à telemetria.
 */
class WebPlayerActivity : AppCompatActivity() {

    private lateinit var root: FrameLayout
    private lateinit var page: LinearLayout
    private lateinit var message: TextView
    private var web: WebView? = null
    private var spec: PlayerSpec? = null
    private var target: WebMediaTarget? = null
    private val handler = Handler(Looper.getMainLooper())

    private var customView: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null
    private var resumed = false
    /**
     * Set by onStop, which replaces the page with about:blank, so the next onResume must load
     * target again.
     */
    private var reloadOnResume = false
    private var pageFailed = false
    /**
     * Increased on every loadTarget and every accepted main-frame navigation; a poll result whose
     * captured value differs from this one is discarded.
     */
    private var navigationGeneration = 0
    /**
     * The last state passed to TelemetryManager; onStop clears it so the first state after a
     * restart is sent again.
     */
    private var reportedState = ""

    /**
     * The script gives 1000+tvError when the page defines a nonzero numeric tvError, then tvState
     * if the page defines one, otherwise a code from the first video element: -2 no video, 1000
     * error, 0 ended, 2 paused, 3 while readyState is below 3, 1 playing.
     */
    private val inspectPlayback = object : Runnable {
        override fun run() {
            // Returning here without reposting is what ends the once-a-second loop after onPause
            // or a main-frame load error.
            if (!resumed || pageFailed) return
            val generation = navigationGeneration
            val view = web
            view?.evaluateJavascript(
                """(function(){
                if(typeof tvError==='number'&&tvError)return 1000+tvError;
                if(typeof tvState==='number')return tvState;
                var v=document.querySelector('video');
                if(!v)return -2;if(v.error)return 1000;if(v.ended)return 0;
                return v.paused?2:(v.readyState<3?3:1);
                })()"""
            ) { raw ->
                if (!resumed || pageFailed || generation != navigationGeneration) return@evaluateJavascript
                // evaluateJavascript hands back the result as JSON text, so quotes are trimmed
                // before parsing; a null or non-numeric result becomes -2, which is reported as
                // "navegando". For example, "2" parses to 2 and reports "pausado".
                val code = raw?.trim('"')?.toIntOrNull() ?: -2
                when (code) {
                    -1, 3, 5 -> report("carregando")
                    0, 2 -> report("pausado")
                    1 -> report("reproduzindo")
                    else -> if (code >= 1000) {
                        report("erro")
                        showMessage(
                            "Este vídeo não está disponível para reprodução incorporada. Escolha outro pedido ou confira o link no painel."
                        )
                    } else report("navegando")
                }
            }
            handler.postDelayed(this, 1_000)
        }
    }

    /**
     * Removes any pending run first so that onResume and onPageFinished restart the single polling
     * chain instead of starting a second one.
     */
    private val inspectPlaybackOnce = Runnable {
        handler.removeCallbacks(inspectPlayback)
        if (resumed) handler.post(inspectPlayback)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra or malformed JSON leaves parsedSpec null, and the activity closes before
        // any view is built.
        val parsedSpec = runCatching {
            Gson().fromJson(intent.getStringExtra(EXTRA_PLAYER_SPEC), PlayerSpec::class.java)
        }.getOrNull()
        // Only the first source is used; if it is absent or WebMediaTarget.from rejects its URL,
        // the activity also closes.
        val parsedTarget = parsedSpec?.sources?.firstOrNull()?.url?.let { WebMediaTarget.from(it) }
        if (parsedSpec == null || parsedTarget == null) {
            finish()
            return
        }
        spec = parsedSpec
        target = parsedTarget
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        root.addView(page, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)

        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        val back = UiKit.button(this, "← VOLTAR").apply {
            id = View.generateViewId()
            setOnClickListener { finish() }
        }
        header.addView(back, LinearLayout.LayoutParams(UiKit.dp(this, 115), UiKit.dp(this, 44)))
        val title = UiKit.title(this, parsedSpec.title, 15f).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(UiKit.dp(context, 12), 0, UiKit.dp(context, 12), 0)
        }
        header.addView(title, LinearLayout.LayoutParams(0, -2, 1f))
        page.addView(header)

        message = UiKit.muted(this, "", 12f).apply {
            visibility = View.GONE
            setPadding(UiKit.dp(context, 12), UiKit.dp(context, 4), UiKit.dp(context, 12), UiKit.dp(context, 4))
        }
        page.addView(message)

        // The constructor throws when the system WebView is missing or disabled; web then stays
        // null, every later web?. call does nothing and the back button keeps focus.
        val view = try {
            WebView(this)
        } catch (_: Exception) {
            showMessage("O Android System WebView não está disponível neste aparelho. Atualize ou ative esse componente para assistir a este pedido.")
            back.requestFocus()
            return
        }.also { web = it }

        view.id = View.generateViewId()
        view.setBackgroundColor(Color.BLACK)
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        // Together with back.nextFocusDownId below, this links the D-pad focus between the back
        // button and the WebView.
        view.nextFocusUpId = back.id
        // Media may start without a user gesture, while file and content access, mixed content and
        // new windows are all turned off.
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
        }
        view.webViewClient = object : WebViewClient() {
            // Older WebViews call this overload; it blocks non-http URLs without calling navigate,
            // so target is not updated and no toast is shown.
            @Deprecated("Required for Android 5/6 WebView")
            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean =
                !WebMediaTarget.isHttp(url)

            // Main-frame requests go through navigate, whose return value decides whether the
            // WebView loads them; subframe requests load only when they are http.
            override fun shouldOverrideUrlLoading(
                webView: WebView,
                request: WebResourceRequest,
            ): Boolean = if (request.isForMainFrame) navigate(request.url.toString()) else !WebMediaTarget.isHttp(request.url.toString())

            override fun onPageFinished(webView: WebView, url: String) {
                // Starts a poll as soon as the page finishes instead of waiting up to a second for
                // the next tick.
                if (resumed) webView.handler.post(inspectPlaybackOnce)
            }

            override fun onReceivedError(
                webView: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Only main-frame failures stop polling; pageFailed stays set until loadTarget or
                // navigate clears it.
                if (request.isForMainFrame) {
                    pageFailed = true
                    report("erro")
                    showMessage("Não foi possível carregar este pedido. Verifique a conexão ou o link cadastrado no painel.")
                }
            }

            // Android 5.x calls only this overload, and only for the main frame; newer WebViews call
            // the one above instead.
            @Deprecated("Required for Android 5 WebView")
            override fun onReceivedError(webView: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                pageFailed = true
                report("erro")
                showMessage("Não foi possível carregar este pedido. Verifique a conexão ou o link cadastrado no painel.")
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second fullscreen request while one is showing is declined at once through its
                // callback.
                if (customView != null) {
                    callback.onCustomViewHidden()
                    return
                }
                customView = view
                customCallback = callback
                page.visibility = View.GONE
                root.addView(view, FrameLayout.LayoutParams(-1, -1))
                view.requestFocus()
            }

            override fun onHideCustomView() = hideFullscreen()
        }

        back.nextFocusDownId = view.id
        page.addView(
            view,
            LinearLayout.LayoutParams(-1, 0, 1f)
        )
        loadTarget()
        view.requestFocus()
    }

    /**
     * Loads the current target: a YouTube embed is loaded as generated HTML whose base URL is
     * WebMediaTarget.origin plus a slash, and any other target is loaded directly by URL.
     */
    private fun loadTarget() {
        val current = target ?: return
        navigationGeneration++
        pageFailed = false
        showMessage("")
        report(if (current.youtubeEmbed) "carregando" else "navegando")
        if (current.youtubeEmbed) {
            web?.loadDataWithBaseURL(WebMediaTarget.origin + "/", current.html(), "text/html", "UTF-8", null)
        } else {
            web?.loadUrl(current.url)
        }
    }

    /**
     * The result feeds shouldOverrideUrlLoading: true means the request was blocked or reloaded
     * here as an embed, false lets the WebView load the URL itself. Ordinary pages still become
     * target, so a reload after onStop reopens the page the user reached.
     */
    private fun navigate(url: String): Boolean {
        if (!WebMediaTarget.isHttp(url)) {
            Toast.makeText(this, "Este link não pode ser aberto dentro do aplicativo", Toast.LENGTH_SHORT).show()
            return true
        }
        val next = WebMediaTarget.from(url)
        if (next?.youtubeEmbed == true) {
            target = next
            loadTarget()
            return true
        }
        target = next ?: WebMediaTarget(url)
        navigationGeneration++
        pageFailed = false
        showMessage("")
        report("navegando")
        return false
    }

    /**
     * Blank text hides the message line so that it takes no space above the WebView.
     */
    private fun showMessage(text: String) {
        message.text = text
        message.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Sends nothing before a spec is set or when the state repeats; a video playing for ten
     * seconds reports "reproduzindo" once, not ten times.
     */
    private fun report(state: String) {
        val current = spec ?: return
        if (state == reportedState) return
        reportedState = state
        TelemetryManager.content(
            this,
            state,
            "extra",
            current.title,
            current.serverSlot,
            true,
        )
    }

    /**
     * Removes the fullscreen view, shows the page again, tells the WebView through the saved
     * callback that fullscreen ended and returns focus to the WebView.
     */
    private fun hideFullscreen() {
        customView?.let { root.removeView(it) }
        customView = null
        page.visibility = View.VISIBLE
        customCallback?.onCustomViewHidden()
        customCallback = null
        web?.requestFocus()
    }

    override fun onStart() {
        super.onStart()
        TelemetryManager.activityStart(this)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        web?.onResume()
        // Happens only after onStop blanked the page; polling then restarts through
        // inspectPlaybackOnce.
        if (reloadOnResume && web != null) {
            reloadOnResume = false
            loadTarget()
        }
        handler.post(inspectPlaybackOnce)
    }

    override fun onPause() {
        resumed = false
        // Cancels both polling runnables before the page is paused; the script then pauses every
        // video and audio element and calls tvPause when the page defines it.
        handler.removeCallbacksAndMessages(null)
        web?.evaluateJavascript(
            "if(typeof tvPause==='function')tvPause();Array.prototype.forEach.call(document.querySelectorAll('video,audio'),function(v){v.pause()})",
            null
        )
        web?.onPause()
        super.onPause()
    }

    override fun onStop() {
        customView?.let { hideFullscreen() }
        // Blanking the page stops its media and loading while the activity is not visible.
        web?.loadUrl("about:blank")
        reloadOnResume = true
        reportedState = ""
        TelemetryManager.navigating(this)
        TelemetryManager.activityStop()
        super.onStop()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        customView?.let { hideFullscreen() }
        // The WebView is detached from its parent before stopLoading and destroy.
        web?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.stopLoading()
            it.destroy()
        }
        web = null
        super.onDestroy()
    }

    @Deprecated("Legacy Android TV back handling")
    override fun onBackPressed() {
        // Back closes fullscreen video first and leaves the activity only when no fullscreen view
        // is showing.
        if (customView != null) hideFullscreen() else finish()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val current = target
        // Keys are handled here only for a YouTube embed; other pages get default dispatch.
        if (current?.youtubeEmbed != true) return super.dispatchKeyEvent(event)
        if (event.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // Only ACTION_DOWN toggles playback, calling tvToggle when the page defines it, so one
            // press toggles once.
            if (event.action == KeyEvent.ACTION_DOWN) {
                web?.evaluateJavascript("if(typeof tvToggle==='function')tvToggle()", null)
            }
            // A tecla play/pause é consumida também no KeyUp.
            return true
        }

        return super.dispatchKeyEvent(event)
    }

    private companion object {
        private const val EXTRA_PLAYER_SPEC = "player_spec"
    }
}
