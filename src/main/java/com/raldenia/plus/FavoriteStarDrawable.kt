/*
 * Draws a five-pointed star whose look follows the view's drawable state: the selected state fills
 * it solid gold, and focused or pressed adds a layered red glow. onBoundsChange builds the star
 * path for each new size, onStateChange records the two flags, and draw reads both, so the path
 * stays empty until bounds are set. setAlpha scales every layer through a stored opacity, because
 * draw rewrites the paint alpha on each pass.
 */
package com.raldenia.plus

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class FavoriteStarDrawable(private val density: Float) : Drawable() {
    private val star = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var favorite = false
    private var focused = false
    private var opacity = 255

    override fun isStateful(): Boolean = true

    /**
     * The selected state stands for favorite, and a change is reported only when a flag actually
     * flips, so the host redraws just then.
     */
    override fun onStateChange(state: IntArray): Boolean {
        val selected = android.R.attr.state_selected in state
        val isFocused = android.R.attr.state_focused in state || android.R.attr.state_pressed in state
        if (favorite == selected && focused == isFocused) return false
        favorite = selected
        focused = isFocused
        invalidateSelf()
        return true
    }

    override fun onBoundsChange(bounds: Rect) {
        star.reset()
        // The star fits the smaller side with a 6 dp margin and is floored at 1 px for tiny
        // bounds; for example, 48×48 px at density 1 gives an outer radius of 18 px and an inner
        // radius of 7.74 px.
        val outer = (minOf(bounds.width(), bounds.height()) / 2f - density * 6f).coerceAtLeast(1f)
        val inner = outer * 0.43f
        repeat(10) { index ->
            val radius = if (index % 2 == 0) outer else inner
            // Ten vertices 36° apart alternate between the outer and inner radius, and index 0
            // lands at -90°, the top point.
            val angle = PI * index / 5.0 - PI / 2.0
            val x = bounds.exactCenterX() + cos(angle).toFloat() * radius
            val y = bounds.exactCenterY() + sin(angle).toFloat() * radius
            if (index == 0) star.moveTo(x, y) else star.lineTo(x, y)
        }
        star.close()
    }

    override fun draw(canvas: Canvas) {
        paint.strokeJoin = Paint.Join.ROUND
        if (focused) {
            paint.style = Paint.Style.STROKE
            paint.color = UiKit.FOCUS_RED
            // The widest, faintest stroke goes first: layers 3, 2 and 1 give widths of 8, 6 and 4
            // dp and alphas of 45, 85 and 125, each scaled by opacity, so the glow brightens
            // toward the outline.
            for (layer in 3 downTo 1) {
                paint.strokeWidth = density * (2f + layer * 2f)
                paint.alpha = (45 + (3 - layer) * 40) * opacity / 255
                canvas.drawPath(star, paint)
            }
        }
        paint.color = 0xFFFFD45D.toInt()
        // Alpha is set after color because assigning color replaces the alpha.
        paint.alpha = opacity
        paint.strokeWidth = density * 1.5f
        paint.style = if (favorite) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
        canvas.drawPath(star, paint)
    }

    override fun setAlpha(alpha: Int) {
        opacity = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Required by Drawable for this display canvas.")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
