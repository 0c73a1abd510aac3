/*
 * Paints a background of two stacked layers: a top-to-bottom darkening gradient with a faint warm
 * radial glow over it. Both shaders are rebuilt in onBoundsChange for each new size, and draw only
 * fills the bounds twice, once with each.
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

class HomeAtmosphereDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var shade: Shader? = null
    private var light: Shader? = null

    override fun onBoundsChange(bounds: Rect) {
        // Size is floored at 1 px because RadialGradient rejects a radius that is not positive,
        // which zero-width bounds would produce.
        val height = bounds.height().toFloat().coerceAtLeast(1f)
        val width = bounds.width().toFloat().coerceAtLeast(1f)
        shade = LinearGradient(0f, 0f, 0f, height, intArrayOf(0x75070604, 0xAA070807.toInt(), 0xD5050607.toInt()), null, Shader.TileMode.CLAMP)
        // The glow is centered at half the width and 58% of the height, with a radius of 64% of
        // the width; for example, 1000×600 gives a center of (500, 348) and a radius of 640,
        // fading to fully transparent.
        light = RadialGradient(width * 0.5f, height * 0.58f, width * 0.64f, intArrayOf(0x365C3B08, 0x005C3B08), null, Shader.TileMode.CLAMP)
    }

    override fun draw(canvas: Canvas) {
        paint.shader = shade
        canvas.drawRect(bounds, paint)
        paint.shader = light
        canvas.drawRect(bounds, paint)
    }

    /**
     * Alpha goes straight to the paint, which also scales both shaders.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Required by Drawable for this cached display canvas.")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
