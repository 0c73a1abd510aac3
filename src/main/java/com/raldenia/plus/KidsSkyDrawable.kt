/*
 * Paints a cartoon sky from code alone, with no bitmap. onBoundsChange builds a diagonal sky
 * gradient and ten cloud ellipses placed as fractions of the bounds. draw fills the bounds with
 * the sky, then draws each cloud as a unit circle that the canvas stretches into an ellipse. One
 * Paint is shared by both passes, and the opacity set by setAlpha scales the sky and every cloud.
 */
package com.raldenia.plus

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * A lightweight cartoon sky without a bitmap: two gradients and simple radial gradient puffs.
 */
class KidsSkyDrawable : Drawable() {
    /**
     * Shared by the sky and cloud passes; draw swaps its shader and alpha, then restores the
     * defaults at the end.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Stays null until onBoundsChange has run at least once.
     */
    private var sky: Shader? = null
    /**
     * A unit-radius gradient at the origin that draw stretches per cloud, so it is built once and
     * never rebuilt on resize.
     */
    private val cloudShader = RadialGradient(
        0f, 0f, 1f,
        intArrayOf(0xEDFFFFFF.toInt(), 0x8FFFFFFF.toInt(), 0x00FFFFFF),
        floatArrayOf(0f, 0.4f, 1f),
        Shader.TileMode.CLAMP
    )

    /**
     * x and y are the centre in pixels, rx and ry the radii, and alpha (0–255) is scaled by
     * opacity when drawn.
     */
    private data class Cloud(val x: Float, val y: Float, val rx: Float, val ry: Float, val alpha: Int)

    private var clouds: List<Cloud> = emptyList()
    private var opacity = 255

    override fun onBoundsChange(bounds: Rect) {
        // Clamping to 1 keeps the gradient and cloud sizes non-degenerate when the bounds are
        // empty.
        val width = bounds.width().toFloat().coerceAtLeast(1f)
        val height = bounds.height().toFloat().coerceAtLeast(1f)
        // The gradient runs from the left edge, a fifth of the way down, to the bottom-right
        // corner.
        sky = LinearGradient(
            bounds.left.toFloat(),
            bounds.top + height * 0.2f,
            bounds.right.toFloat(),
            bounds.bottom.toFloat(),
            intArrayOf(0xFFBBDCF5.toInt(), 0xFFD6C8EF.toInt(), 0xFFF3CDE2.toInt()),
            floatArrayOf(0f, 0.51f, 1f),
            Shader.TileMode.CLAMP
        )
        // Each row: relative x, relative y, relative x radius, relative y radius, alpha
        clouds = listOf(
            floatArrayOf(0.07f, 0.13f, 0.25f, 0.18f, 90f),
            floatArrayOf(0.31f, 0.09f, 0.29f, 0.15f, 105f),
            floatArrayOf(0.58f, 0.17f, 0.3f, 0.18f, 110f),
            floatArrayOf(0.89f, 0.1f, 0.26f, 0.17f, 125f),
            floatArrayOf(0.43f, 0.43f, 0.32f, 0.15f, 72f),
            floatArrayOf(0.79f, 0.5f, 0.31f, 0.16f, 98f),
            floatArrayOf(0.05f, 0.73f, 0.29f, 0.21f, 112f),
            floatArrayOf(0.33f, 0.85f, 0.32f, 0.17f, 130f),
            floatArrayOf(0.63f, 0.89f, 0.31f, 0.19f, 118f),
            floatArrayOf(0.98f, 0.78f, 0.3f, 0.23f, 135f)
        ).map {
            // With bounds 0,0 to 1000×2000, the first row gives a centre of (70, 260), radii of
            // 250×360 and an alpha of 90.
            Cloud(
                bounds.left + it[0] * width,
                bounds.top + it[1] * height,
                it[2] * width,
                it[3] * height,
                it[4].toInt()
            )
        }
    }

    override fun draw(canvas: Canvas) {
        paint.shader = sky
        paint.alpha = opacity
        canvas.drawRect(bounds, paint)
        paint.shader = cloudShader
        clouds.forEach { cloud ->
            val save = canvas.save()
            canvas.translate(cloud.x, cloud.y)
            // Scaling after the translate turns the unit circle into an rx×ry ellipse about the
            // cloud centre, and the radial shader stretches with it.
            canvas.scale(cloud.rx, cloud.ry)
            // With a cloud alpha of 130 and an opacity of 128, this gives 130·128/255 = 65.
            paint.alpha = cloud.alpha * opacity / 255
            canvas.drawCircle(0f, 0f, 1f, paint)
            // Undoes the translate and scale so the next cloud starts from the untransformed
            // canvas.
            canvas.restoreToCount(save)
        }
        paint.shader = null
        paint.alpha = 255
    }

    override fun setAlpha(alpha: Int) {
        opacity = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun setColorFilter(filter: ColorFilter?) {
        paint.colorFilter = filter
        invalidateSelf()
    }

    /**
     * Always reports translucent, whatever the current opacity.
     */
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
