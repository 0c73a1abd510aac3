/*
 * Draws a rounded card background whose fill and outline follow view state, with focus (or press)
 * taking priority over selection, and selection over normal. onStateChange stores two flags and
 * invalidates only when they change. onBoundsChange caches an inset rectangle that draw reuses.
 * draw paints the fill, then three translucent wide strokes as a glow when focused, then one final
 * outline, and setAlpha scales every pass.
 */
package com.raldenia.plus

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Small-card highlighting: accent outline plus decoupled fill for focus and selection. */
class AccentOutlineDrawable(
    private val density: Float,
    private val normalFill: Int,
    private val selectedFill: Int,
    private val focusFill: Int,
    private val outline: Int,
    private val radiusDp: Float = 9f
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val surface = RectF()
    private var focused = false
    private var selected = false
    private var opacity = 255
    override fun isStateful(): Boolean = true
    override fun onStateChange(state: IntArray): Boolean {
        // Pressed counts as focused, so a touch press gets the same red treatment as keyboard or
        // remote focus.
        val nextFocused = state.contains(android.R.attr.state_focused) ||
            state.contains(android.R.attr.state_pressed)
        val nextSelected = state.contains(android.R.attr.state_selected)
        // Returning false when neither flag changed skips a needless redraw.
        if (nextFocused == focused && nextSelected == selected) return false
        focused = nextFocused
        selected = nextSelected
        invalidateSelf()
        return true
    }
    override fun onBoundsChange(bounds: Rect) {
        surface.set(bounds)
        // Strokes are centred on the edge, so the widest glow of 6.6dp spills 3.3dp outward, which
        // still fits inside this 4dp inset.
        surface.inset(4f * density, 4f * density)
    }
    override fun draw(canvas: Canvas) {
        // Bounds of 8dp or less in either dimension leave an empty surface, and nothing is drawn.
        if (surface.isEmpty) return
        val radius = radiusDp * density
        paint.style = Paint.Style.FILL
        paint.color = when {
            focused -> focusFill
            selected -> selectedFill
            else -> normalFill
        }
        // The colour's own alpha is scaled by the drawable opacity, so alpha 200 at opacity 128
        // gives 100.
        paint.alpha = Color.alpha(paint.color) * opacity / 255
        canvas.drawRoundRect(surface, radius, radius, paint)
        paint.style = Paint.Style.STROKE
        if (focused) {
            paint.color = UiKit.FOCUS_RED
            // Layers 3, 2 and 1 give widths of 6.6, 4.8 and 3.0dp, each at alpha 30, so the
            // overlapping middle band builds up darker.
            for (layer in 3 downTo 1) {
                paint.strokeWidth = (1.2f + layer * 1.8f) * density
                paint.alpha = 30 * opacity / 255
                canvas.drawRoundRect(surface, radius, radius, paint)
            }
        }
        paint.color = if (focused) UiKit.FOCUS_RED else outline
        paint.strokeWidth = when {
            focused -> 2.3f
            selected -> 1.7f
            else -> 1.1f
        } * density
        paint.alpha = Color.alpha(paint.color) * opacity / 255
        canvas.drawRoundRect(surface, radius, radius, paint)
    }
    /**
     * The value is clamped to 0..255 so later alpha arithmetic stays in range.
     */
    override fun setAlpha(value: Int) { opacity = value.coerceIn(0, 255); invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Translucent drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
