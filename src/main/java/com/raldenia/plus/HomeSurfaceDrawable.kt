/*
 * Paints a rounded card surface that switches between a gold-edged resting look and a red focused
 * look. onBoundsChange insets the bounds into an outer and an inner rectangle and builds three
 * gradients from them. onStateChange marks the surface active for focused, pressed or activated
 * states, and draw layers a fill, a glow, a border and an inner hairline. Opacity is kept apart
 * from the paint and multiplied into each layer's alpha.
 */
package com.raldenia.plus

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

class HomeSurfaceDrawable(
    private val density: Float,
    private val cornerRadiusDp: Float = 11f
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val surface = RectF()
    private val inner = RectF()
    private var gold: LinearGradient? = null
    private var fill: LinearGradient? = null
    private var focusedFill: LinearGradient? = null
    private var active = false
    private var opacity = 255

    override fun isStateful(): Boolean = true

    override fun onStateChange(state: IntArray): Boolean {
        val next = android.R.attr.state_focused in state ||
            android.R.attr.state_pressed in state ||
            android.R.attr.state_activated in state
        // A redraw is requested only when active actually flips.
        if (active == next) return false
        active = next
        invalidateSelf()
        return true
    }

    override fun onBoundsChange(bounds: Rect) {
        surface.set(bounds)
        // The outer surface sits 4 dp inside the bounds, leaving room for the glow strokes, and
        // the inner hairline rectangle sits another 1.7 dp in.
        surface.inset(density * 4f, density * 4f)
        inner.set(surface)
        inner.inset(density * 1.7f, density * 1.7f)
        // This diagonal gold gradient is used only for the resting border.
        gold = LinearGradient(
            surface.left, surface.top, surface.right, surface.bottom,
            intArrayOf(0xFFFFF0A5.toInt(), 0xFFE7B640.toInt(), 0xFF906019.toInt(), 0xFFF7D974.toInt()),
            floatArrayOf(0f, 0.28f, 0.70f, 1f), Shader.TileMode.CLAMP
        )
        fill = LinearGradient(
            0f, surface.top, 0f, surface.bottom,
            intArrayOf(0xF3282214.toInt(), 0xF408090A.toInt(), 0xF331310C.toInt()),
            null, Shader.TileMode.CLAMP
        )
        focusedFill = LinearGradient(
            0f, surface.top, 0f, surface.bottom,
            intArrayOf(0xFF350D17.toInt(), 0xFF14090D.toInt()), null, Shader.TileMode.CLAMP
        )
    }

    override fun draw(canvas: Canvas) {
        // Bounds under 8 dp on a side invert the inset rectangle, so nothing is drawn.
        if (surface.isEmpty) return
        val radius = cornerRadiusDp * density
        paint.style = Paint.Style.FILL
        paint.shader = if (active) focusedFill else fill
        paint.alpha = opacity
        canvas.drawRoundRect(surface, radius, radius, paint)

        paint.shader = null
        paint.style = Paint.Style.STROKE
        // Glow strokes go widest first, with widths of 6.6, 4.8 and 3.0 dp, each at alpha 30 when
        // active or 7 at rest, scaled by opacity.
        for (layer in 3 downTo 1) {
            paint.strokeWidth = density * (1.2f + layer * 1.8f)
            paint.color = if (active) UiKit.FOCUS_RED else 0xFFFFCE54.toInt()
            paint.alpha = (if (active) 30 else 7) * opacity / 255
            canvas.drawRoundRect(surface, radius, radius, paint)
        }
        paint.strokeWidth = density * if (active) 2.3f else 1.1f
        paint.color = if (active) UiKit.FOCUS_RED else 0xFFFFFFFF.toInt()
        // At rest the gold shader supplies the border colors; when active, the solid red color is
        // drawn with no shader and a thicker stroke.
        paint.shader = if (active) null else gold
        paint.alpha = opacity
        canvas.drawRoundRect(surface, radius, radius, paint)

        paint.shader = null
        paint.strokeWidth = density * 0.6f
        paint.color = if (active) UiKit.FOCUS_RED else 0xFFFFE9A5.toInt()
        paint.alpha = (if (active) 140 else 42) * opacity / 255
        // The inner corner radius is 1 dp smaller, floored at zero, so the hairline follows the
        // inset curve.
        canvas.drawRoundRect(
            inner,
            (radius - density).coerceAtLeast(0f),
            (radius - density).coerceAtLeast(0f),
            paint
        )
        // Leaves the paint at full alpha after drawing.
        paint.alpha = 255
    }

    /**
     * Opacity is stored rather than applied to the paint, since draw sets each layer's alpha
     * itself.
     */
    override fun setAlpha(alpha: Int) { opacity = alpha.coerceIn(0, 255); invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Required by Drawable for this cached display canvas.")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
