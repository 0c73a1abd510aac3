/*
 * Builds one of six gold icons, chosen by the kind string, as an ordered list of layered parts,
 * then repaints that list on every draw. The init block calls one builder. Each builder appends
 * parts through shape, stroke or a direct Part, and later parts paint over earlier ones. draw maps
 * the fixed 120-unit design space into the bounds. It paints each part as an optional offset
 * shadow, then a fill, then a border. The alpha and colour filter set on the drawable are stored
 * and applied to every part on the next draw.
 */
package com.raldenia.plus

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class HomeIconDrawable(kind: String) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Parts in paint order. Only the init block fills this list, so it stays fixed after
     * construction.
     */
    private val parts = ArrayList<Part>()
    /**
     * Drawable alpha, clamped to 0..255. Every part alpha is scaled by it in draw.
     */
    private var opacity = 255
    private var tint: ColorFilter? = null

    /**
     * Gradient coordinates are in design units. Because draw scales the canvas, the gradient
     * scales with the icon.
     */
    private val gold = LinearGradient(
        12f, 15f, 103f, 103f,
        intArrayOf(0xFFFFF7C2.toInt(), 0xFFFFDD65.toInt(), 0xFFC28610.toInt(), 0xFFFFCB3D.toInt(), 0xFF80510C.toInt(), 0xFFF8CC55.toInt()),
        floatArrayOf(0.00f, 0.22f, 0.47f, 0.61f, 0.84f, 1.00f),
        Shader.TileMode.CLAMP
    )
    private val rim = 0xFFFFECA2.toInt()
    /**
     * Vertical gradient running from y 23 to y 97, shared by many parts.
     */
    private val brightGold = LinearGradient(
        0f, 23f, 0f, 97f,
        intArrayOf(0xFFFFF6B4.toInt(), 0xFFFFD24E.toInt(), 0xFFCE8A10.toInt(), 0xFFFCE190.toInt()),
        floatArrayOf(0.00f, 0.40f, 0.76f, 1.00f),
        Shader.TileMode.CLAMP
    )
    private val darkMetal = LinearGradient(
        18f, 38f, 90f, 97f,
        intArrayOf(0xFF30230C.toInt(), 0xFF070807.toInt(), 0xFF1D170B.toInt()),
        floatArrayOf(0.00f, 0.55f, 1.00f),
        Shader.TileMode.CLAMP
    )
    private val paleGold = LinearGradient(
        17f, 18f, 94f, 101f,
        intArrayOf(0xFFFFFDE4.toInt(), 0xFFEBD7A4.toInt(), 0xFF927B4B.toInt(), 0xFFFFF0B5.toInt()),
        floatArrayOf(0.00f, 0.35f, 0.72f, 1.00f),
        Shader.TileMode.CLAMP
    )

    init {
        // A kind that matches no branch adds no parts, so draw paints nothing.
        when (kind) {
            "lists" -> refreshArrows()
            "favorites" -> favoriteStar()
            "movies" -> movieCamera()
            "series" -> clapperboard()
            "live" -> television()
            "settings" -> settingsGears()
        }
    }

    override fun getIntrinsicWidth(): Int = 120
    override fun getIntrinsicHeight(): Int = 120
    override fun setAlpha(alpha: Int) { opacity = alpha.coerceIn(0, 255); invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { tint = colorFilter; invalidateSelf() }
    /**
     * Parts are anti-aliased and shadowed, so the result is reported as translucent whatever the
     * alpha.
     */
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun draw(canvas: Canvas) {
        // Returning here skips work when nothing would show and avoids scaling by zero.
        if (bounds.isEmpty || opacity == 0) return
        // Icons are drawn in a 120x120 design space, scaled and centred into the bounds
        val size = minOf(bounds.width(), bounds.height()).toFloat() / 120f
        val save = canvas.save()
        canvas.translate(bounds.exactCenterX() - 60f * size, bounds.exactCenterY() - 60f * size)
        canvas.scale(size, size)
        paint.strokeJoin = Paint.Join.ROUND
        paint.colorFilter = tint
        // One shared Paint is reconfigured for each layer, so every branch sets shader, colour,
        // alpha and style itself.
        parts.forEach { part ->
            if (part.shadow) {
                val shadowSave = canvas.save()
                // Shadow is drawn 2.6 units lower and before the fill, so only its lower edge
                // shows below the part.
                canvas.translate(0f, 2.6f)
                paint.shader = null
                paint.color = Color.BLACK
                // Example: opacity 255 gives shadow alpha 150, and opacity 128 gives 75.
                paint.alpha = opacity * 150 / 255
                // Stroking as well as filling with width 2 makes the shadow 1 unit wider on each
                // side.
                paint.style = Paint.Style.FILL_AND_STROKE
                paint.strokeWidth = 2f
                canvas.drawPath(part.path, paint)
                canvas.restoreToCount(shadowSave)
            }
            // Parts with no shader and a fully transparent colour skip the fill and draw only
            // their border.
            if (part.shader != null || Color.alpha(part.color) != 0) {
                paint.style = Paint.Style.FILL
                paint.color = part.color
                paint.shader = part.shader
                // A shader part uses only the drawable opacity. A solid part multiplies its own
                // alpha, so alpha 128 at opacity 255 gives 128.
                paint.alpha = if (part.shader != null) opacity else Color.alpha(part.color) * opacity / 255
                canvas.drawPath(part.path, paint)
            }
            if (part.borderWidth > 0f) {
                paint.shader = null
                paint.color = part.border
                paint.alpha = Color.alpha(part.border) * opacity / 255
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = part.borderWidth
                canvas.drawPath(part.path, paint)
            }
        }
        // Clearing the shader keeps the shared paint from holding the last part's gradient.
        paint.shader = null
        canvas.restoreToCount(save)
    }

    private data class Part(
        val path: Path,
        val color: Int,
        val shader: Shader? = null,
        val border: Int = 0,
        val borderWidth: Float = 0f,
        val shadow: Boolean = false
    )

    /**
     * Defaults give a gold fill, a 1-unit rim border and a shadow.
     */
    private fun shape(path: Path, shader: Shader? = gold, color: Int = Color.WHITE, border: Int = rim, width: Float = 1f, shadow: Boolean = true) {
        parts += Part(path, color, shader, border, width, shadow)
    }

    private fun rounded(left: Float, top: Float, right: Float, bottom: Float, radius: Float): Path =
        Path().apply { addRoundRect(RectF(left, top, right, bottom), radius, radius, Path.Direction.CW) }

    /**
     * Values are x,y pairs. Fewer than three points returns an empty path.
     */
    private fun polygon(vararg values: Float): Path = Path().apply {
        if (values.size < 6) return this
        moveTo(values[0], values[1])
        var index = 2
        while (index < values.size) {
            lineTo(values[index], values[index + 1])
            index += 2
        }
        close()
    }

    private fun disk(x: Float, y: Float, radius: Float): Path =
        Path().apply { addCircle(x, y, radius, Path.Direction.CW) }

    private fun ring(x: Float, y: Float, outer: Float, inner: Float): Path = Path().apply {
        // Even-odd filling makes the inner circle a hole, so only the band is painted.
        fillType = Path.FillType.EVEN_ODD
        addCircle(x, y, outer, Path.Direction.CW)
        addCircle(x, y, inner, Path.Direction.CW)
    }

    // Turns a line into a filled outline so it can be painted like any other shape
    private fun stroke(path: Path, width: Float, shader: Shader? = brightGold, color: Int = Color.WHITE, outline: Boolean = true) {
        // getFillPath writes into outlined the area a round-capped stroke of that width covers.
        // outline picks either a 0.65 rim border or no border. The resulting part keeps shape's
        // default shadow.
        val outlined = Path()
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = width
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }.getFillPath(path, outlined)
        shape(outlined, shader, color, if (outline) rim else 0, if (outline) 0.65f else 0f)
    }

    /**
     * Television: stand, base, body, then a dark screen with a thin line near its bottom edge,
     * signal arcs, a hub disk and a small dot.
     */
    private fun television() {
        shape(polygon(52f, 91f, 68f, 91f, 71f, 101f, 49f, 101f))
        shape(rounded(35f, 100f, 85f, 105f, 2.2f), brightGold)
        shape(rounded(10f, 38f, 110f, 94f, 2.6f), brightGold)
        shape(rounded(14.5f, 42.5f, 105.5f, 88.5f, 0.8f), darkMetal, border = 0xFF806019.toInt(), width = 0.8f, shadow = false)
        stroke(Path().apply { moveTo(17f, 85f); lineTo(103f, 85f) }, 0.75f, null, 0xFF625020.toInt(), outline = false)
        // Pairs of arc radius and stroke width. Each arc is centred at (60,39) and spans 223° to
        // 317°, which lies above the centre because Android angles run clockwise with y pointing
        // down.
        listOf(26f to 3.7f, 17f to 3.7f, 8f to 3.5f).forEach { (radius, width) ->
            stroke(Path().apply { addArc(RectF(60f - radius, 39f - radius, 60f + radius, 39f + radius), 223f, 94f) }, width)
        }
        shape(disk(60f, 39f, 3.6f), brightGold, width = 0.6f)
        shape(disk(60f, 91f, 0.8f), null, 0xFFFFE5A0.toInt(), 0, 0f, shadow = false)
    }

    /**
     * Movie camera: side parts at the back, a viewfinder on the right, the gold body with a dark
     * window, then two reels at x 40 and 79.
     */
    private fun movieCamera() {
        shape(rounded(17f, 65f, 32f, 76f, 2f))
        shape(rounded(14f, 62f, 20f, 79f, 1.2f), brightGold)
        shape(polygon(83f, 64f, 105f, 54f, 105f, 92f, 83f, 83f), brightGold)
        shape(rounded(101f, 54f, 108f, 92f, 1.7f), brightGold)
        shape(rounded(30f, 55f, 85f, 97f, 4f), gold)
        shape(rounded(42f, 65f, 72f, 87f, 1.7f), darkMetal, border = 0xFFFFD86B.toInt(), width = 1.2f, shadow = false)
        shape(rounded(45f, 68f, 69f, 84f, 0.9f), null, 0xFF13120B.toInt(), 0, 0f, shadow = false)
        for (x in floatArrayOf(40f, 79f)) {
            shape(disk(x, 36f, 21f), gold)
            shape(ring(x, 36f, 18.5f, 16.8f), brightGold, border = 0, width = 0f, shadow = false)
            repeat(5) { index ->
                val angle = Math.toRadians(-90.0 + 72.0 * index)
                shape(disk(x + 11f * cos(angle).toFloat(), 36f + 11f * sin(angle).toFloat(), 4.4f), darkMetal, border = 0xFF9D761D.toInt(), width = 0.8f, shadow = false)
            }
            shape(disk(x, 36f, 3f), brightGold, width = 0.8f, shadow = false)
        }
        stroke(Path().apply { moveTo(33f, 94f); lineTo(81f, 94f) }, 0.8f, null, 0xFFFFE994.toInt(), outline = false)
    }

    /**
     * Clapperboard: gold board with a dark face, a striped band along the top, and the tilted
     * slate above it.
     */
    private fun clapperboard() {
        shape(rounded(17f, 45f, 105f, 102f, 4f), gold)
        shape(rounded(21f, 56f, 101f, 97f, 2f), darkMetal, border = 0xFFA77A20.toInt(), width = 1.2f, shadow = false)
        shape(rounded(17f, 45f, 105f, 55f, 1.5f), brightGold)
        for (start in floatArrayOf(25f, 49f, 73f)) {
            shape(polygon(start, 45.5f, start + 11f, 45.5f, start + 4f, 54.5f, start - 7f, 54.5f), darkMetal, border = 0, width = 0f, shadow = false)
        }
        // The slate is rotated -16° around (18,42), near the hinge disk at (21,41). The stripes
        // use the same rotation so they stay on the slate.
        val slate = rounded(17f, 28f, 105f, 43f, 2f).apply { transform(Matrix().apply { setRotate(-16f, 18f, 42f) }) }
        shape(slate, brightGold)
        for (start in floatArrayOf(30f, 55f, 80f)) {
            val stripe = polygon(start, 28.5f, start + 12f, 28.5f, start + 19f, 42.5f, start + 7f, 42.5f)
                .apply { transform(Matrix().apply { setRotate(-16f, 18f, 42f) }) }
            shape(stripe, darkMetal, border = 0, width = 0f, shadow = false)
        }
        shape(disk(21f, 41f, 2.1f), brightGold, width = 0.6f, shadow = false)
        // Triangle pointing right, painted in the centre of the dark face.
        shape(polygon(52f, 66f, 52f, 88f, 72f, 77f), brightGold, width = 1.1f)
        stroke(Path().apply { moveTo(23f, 97f); lineTo(99f, 97f) }, 0.75f, null, 0xFFF6D86E.toInt(), outline = false)
    }

    /**
     * Refresh arrows: one curved arrow branch, plus a copy turned half a turn, plus a thin
     * highlight arc.
     */
    private fun refreshArrows() {
        val topBranch = Path().apply {
            moveTo(19.7f, 44.8f)
            cubicTo(24.6f, 25.8f, 42.7f, 14f, 60f, 14f)
            cubicTo(81f, 14f, 98f, 28.4f, 102.2f, 48f)
            lineTo(111f, 45.5f)
            lineTo(101f, 69f)
            lineTo(81f, 52.7f)
            lineTo(88.5f, 50.3f)
            cubicTo(85.3f, 36.9f, 74.1f, 28f, 60f, 28f)
            cubicTo(46.8f, 28f, 36f, 36f, 32.8f, 48.8f)
            close()
        }
        shape(topBranch, brightGold, width = 1.2f)
        // Path(topBranch) copies the path, so the transform leaves the already added top branch
        // untouched. Rotating 180° around (60,60) places the copy on the opposite side.
        val bottomBranch = Path(topBranch).apply { transform(Matrix().apply { setRotate(180f, 60f, 60f) }) }
        shape(bottomBranch, gold, width = 1.2f)
        stroke(Path().apply { addArc(RectF(20.5f, 17f, 99.5f, 97f), 204f, 115f) }, 0.85f, null, 0xFFFFF0A8.toInt(), outline = false)
    }

    private fun favoriteStar() {
        // Ten points alternating between radius 48 and 22, 36° apart, starting straight up around
        // (60,61). Index 0 is (60,13).
        val points = (0 until 10).map { index ->
            val radius = if (index % 2 == 0) 48f else 22f
            val angle = Math.toRadians(-90.0 + 36.0 * index)
            60f + radius * cos(angle).toFloat() to 61f + radius * sin(angle).toFloat()
        }
        val star = Path().apply {
            moveTo(points[0].first, points[0].second)
            points.drop(1).forEach { lineTo(it.first, it.second) }
            close()
        }
        shape(star, brightGold, width = 1.2f)
        // One shaded triangle per star edge, fanned out from the centre
        val colors = intArrayOf(0xFFFFE882.toInt(), 0xFFEAAA18.toInt(), 0xFFFFDB5E.toInt(), 0xFFB9780B.toInt(), 0xFFF9C139.toInt(), 0xFFB78013.toInt(), 0xFFFFE680.toInt(), 0xFFE6AF23.toInt(), 0xFFFFEBA0.toInt(), 0xFFFFCC3E.toInt())
        for (index in points.indices) {
            val first = points[index]
            // The modulo wraps the last point back to the first, closing the fan.
            val second = points[(index + 1) % points.size]
            shape(polygon(60f, 61f, first.first, first.second, second.first, second.second), null, colors[index], 0, 0f, shadow = false)
        }
        // Added without shape so it has no shadow. Its transparent colour skips the fill, so only
        // the rim is drawn over the triangles.
        parts += Part(star, Color.TRANSPARENT, border = rim, borderWidth = 1.1f)
    }

    // Each tooth is four points: two on the root circle and two on the tip circle
    private fun gear(cx: Float, cy: Float, outer: Float, teeth: Int, inner: Float): Path {
        return Path().apply {
            fillType = Path.FillType.EVEN_ODD
            val delta = 2 * PI / teeth
            for (index in 0 until teeth) {
                listOf(0.02, 0.19, 0.56, 0.73).forEachIndexed { step, fraction ->
                    val angle = -PI / 2 + (index + fraction) * delta
                    val radius = if (step == 1 || step == 2) outer else outer * 0.82f
                    val x = cx + radius * cos(angle).toFloat()
                    val y = cy + radius * sin(angle).toFloat()
                    if (index == 0 && step == 0) moveTo(x, y) else lineTo(x, y)
                }
            }
            close()
            addCircle(cx, cy, inner, Path.Direction.CW)
        }
    }

    /**
     * A large 11-tooth gear at (46,49) and a smaller 10-tooth gear at (85,81). Each gets a gold
     * hub ring and then a thin bright ring inside it.
     */
    private fun settingsGears() {
        shape(gear(46f, 49f, 37f, 11, 15f), paleGold, width = 1.1f)
        shape(ring(46f, 49f, 26.5f, 15f), gold, width = 1.2f, shadow = false)
        shape(ring(46f, 49f, 24f, 22.9f), brightGold, border = 0, width = 0f, shadow = false)
        shape(gear(85f, 81f, 27f, 10, 10f), paleGold, width = 1.1f)
        shape(ring(85f, 81f, 19.1f, 10f), gold, width = 1.1f, shadow = false)
        shape(ring(85f, 81f, 17.3f, 16.4f), brightGold, border = 0, width = 0f, shadow = false)
    }
}
