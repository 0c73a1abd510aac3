/*
 * Shows an entry screen with a logo, the app code and key, a status line and one enter button, all
 * drawn on a fixed 640 by 360 design grid. Each child is registered through place, which records
 * its design rectangle. onMeasure turns that grid into one uniform scale and centring offset, then
 * sizes each child and its text. onLayout positions the children from those values. Callers change
 * the status text through showStatus and block the button through setChecking.
 */
package com.raldenia.plus

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import kotlin.math.roundToInt

class EntryGateView(context: Context, code: String, key: String, onEnter: () -> Unit) : FrameLayout(context) {
    companion object {
        val CHECKING = 0xFFB7BCC8.toInt()
        val RELEASED = 0xFF39FF71.toInt()
        val BLOCKED = 0xFFFF2345.toInt()
        val ERROR = 0xFFFFCF70.toInt()
        private val GOLD = 0xFFFFB000.toInt()
    }
    /**
     * Rectangle in 640 by 360 design units; textSize is the unscaled preferred text size, left at
     * zero for the logo.
     */
    private data class Placement(val view: View, val left: Float, val top: Float, val width: Float, val height: Float, val textSize: Float = 0f)

    private val status: TextView
    private val enter: Button
    private val placements = ArrayList<Placement>()
    /**
     * layoutScale, dx and dy are written by onMeasure and read by onLayout, so positions are only
     * right after a measure pass.
     */
    private var layoutScale = 1f
    private var dx = 0f
    private var dy = 0f
    /**
     * While this is true, clicks on the enter button do nothing.
     */
    private var checking = false
    private val condensed = Typeface.create("sans-serif-condensed", Typeface.BOLD)

    init {
        setBackgroundColor(0xFF080B10.toInt())
        clipChildren = true
        // Lets children take focus; only the button can, because label turns focus off for every
        // text view.
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        val logo = ImageView(context).apply {
            tag = "entry_logo"
            setImageResource(R.drawable.logo_raldenia_plus)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "RaldeNia Plus"
        }
        place(logo, 125f, 5f, 390f, 119f)
        place(label("Aplicativo nativo para Android TV", CHECKING, false), 70f, 106f, 500f, 22f, 14f)
        place(label("CÓDIGO DO APLICATIVO", GOLD), 80f, 158f, 480f, 24f, 22f)
        place(label(code, Color.WHITE).apply { tag = "entry_code" }, 80f, 181f, 480f, 25f, 21f)
        place(label("CHAVE DO APLICATIVO", GOLD), 80f, 213f, 480f, 24f, 22f)
        place(label(key, Color.WHITE).apply { tag = "entry_key" }, 80f, 236f, 480f, 25f, 21f)
        status = label("Verificando liberação…", CHECKING, false).apply {
            tag = "entry_status"; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        place(status, 40f, 273f, 560f, 20f, 13f)

        enter = UiKit.button(context, "CLIQUE PARA ENTRAR").apply {
            id = View.generateViewId(); tag = "entry_button"; typeface = condensed
            includeFontPadding = false; setTextColor(Color.WHITE); maxLines = 1
            background = AccentOutlineDrawable(resources.displayMetrics.density, 0xFF12090E.toInt(), 0xFF12090E.toInt(), 0xFF260B15.toInt(), UiKit.FOCUS_RED, 8f)
            setOnClickListener { if (!checking) onEnter() } // Ignora o toque enquanto a verificação estiver em andamento.
            // Pointing every direction back at the button itself keeps D-pad focus from moving off
            // it.
            setNextFocusUpId(id)
            setNextFocusDownId(id)
            setNextFocusLeftId(id)
            setNextFocusRightId(id)
            setNextFocusForwardId(id)
        }
        place(enter, 217f, 297f, 206f, 43f, 22f)
        enter.requestFocus()
    }

    fun showStatus(text: String, color: Int) { status.text = text; status.setTextColor(color) }
    /**
     * Adds a spoken hint while checking and clears it afterwards, so the button text is read on
     * its own again.
     */
    fun setChecking(checking: Boolean) { this.checking = checking; enter.contentDescription = if (checking) "CLIQUE PARA ENTRAR. Verificando liberação" else null }
    /**
     * Asks for focus again once the view is attached, so the button holds focus after joining a
     * window.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); enter.requestFocus() }

    private fun label(value: String, color: Int, bold: Boolean = true) = AppCompatTextView(context).apply {
        text = value; setTextColor(color); typeface = if (bold) condensed else Typeface.create("sans-serif", Typeface.NORMAL)
        gravity = Gravity.CENTER; includeFontPadding = false; maxLines = 1; isFocusable = false
    }
    private fun place(view: View, left: Float, top: Float, width: Float, height: Float, textSize: Float = 0f) {
        // The 1 by 1 params are placeholders; the real size and position come from onMeasure and
        // onLayout.
        placements += Placement(view, left, top, width, height, textSize); addView(view, LayoutParams(1, 1))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((640 * density).roundToInt(), widthMeasureSpec),
            resolveSize((360 * density).roundToInt(), heightMeasureSpec)
        )
        val availableW = (measuredWidth - paddingLeft - paddingRight).coerceAtLeast(1)
        val availableH = (measuredHeight - paddingTop - paddingBottom).coerceAtLeast(1)
        // Example: a 1920 by 1200 area with no padding gives min(3.0, 3.33) = 3.0, so the grid
        // fills 1920 by 1080 and dy = (1200 - 1080) / 2 = 60 centres it vertically.
        layoutScale = minOf(availableW / 640f, availableH / 360f)
        dx = paddingLeft + (availableW - 640f * layoutScale) / 2f
        dy = paddingTop + (availableH - 360f * layoutScale) / 2f
        for (item in placements) {
            val width = (item.width * layoutScale).roundToInt().coerceAtLeast(1)
            val height = (item.height * layoutScale).roundToInt().coerceAtLeast(1)
            if (item.view is TextView) {
                // Autosize limits are in pixels (unit 0). At scale 3 with font scale 1, a size of
                // 22 allows 30 to 66. The min + 1 floor keeps the maximum above the minimum, which
                // autosize requires.
                val min = (10f * layoutScale).roundToInt().coerceAtLeast(1)
                val preferred = (item.textSize * layoutScale * resources.configuration.fontScale).roundToInt().coerceAtLeast(min + 1)
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(item.view, min, preferred, 1, 0)
            }
            item.view.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
        }
    }

    /**
     * Ignores the given bounds and places each child at its scaled design origin plus the centring
     * offset.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (item in placements) {
            val l = (dx + item.left * layoutScale).roundToInt()
            val t = (dy + item.top * layoutScale).roundToInt()
            item.view.layout(l, t, l + item.view.measuredWidth, t + item.view.measuredHeight)
        }
    }
}
