/*
 * Draws one of six stroked glyphs, chosen by Kind, in a 24 by 24 unit design space that draw
 * scales onto the bounds. Glyphs are built from rectangles, circles, an arc and polylines from
 * pathOf, all with one round-capped paint tinted at construction. Alpha and color filter changes
 * go to that paint and trigger a redraw.
 */
package com.aldeza.inspection

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Vector glyphs for fuel screen actions. */
class FuelActionIcon(
    private val kind: Kind,
    tint: Int,
) : Drawable() {

    enum class Kind {
        FUEL,
        RECEIPT,
        SEARCH,
        REFRESH,
        CANCEL,
        PIN,
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tint
        style = Paint.Style.STROKE
        strokeWidth = 1.8f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val save = canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        // Maps design units to pixels; for 48 by 48 bounds each unit becomes 2 pixels, and the
        // stroke width scales the same way.
        canvas.scale(b.width() / 24f, b.height() / 24f)
        when (kind) {
            Kind.FUEL -> {
                canvas.drawRoundRect(RectF(4f, 3f, 14f, 20f), 1.5f, 1.5f, paint)
                // Window frame.
                canvas.drawRect(7f, 6f, 11f, 10f, paint)
                // Base + nozzle hose.
                canvas.drawPath(pathOf(2f, 21f, 16f, 21f), paint)
                canvas.drawPath(
                    pathOf(14f, 12f, 17f, 12f, 17f, 18f, 21f, 18f, 21f, 8f, 18f, 5f),
                    paint,
                )
                canvas.drawPath(pathOf(18f, 5f, 18f, 9f, 21f, 10f), paint)
            }
            Kind.RECEIPT -> {
                canvas.drawPath(
                    pathOf(5f, 3f, 19f, 3f, 19f, 21f, 15.5f, 19f, 12f, 21f, 8.5f, 19f, 5f, 21f, 5f, 3f),
                    paint,
                )
                canvas.drawPath(pathOf(8f, 8f, 16f, 8f), paint)
                canvas.drawPath(pathOf(8f, 12f, 16f, 12f), paint)
                canvas.drawPath(pathOf(8f, 16f, 12f, 16f), paint)
            }
            Kind.SEARCH -> {
                canvas.drawCircle(10f, 10f, 6f, paint)
                canvas.drawPath(pathOf(14.5f, 14.5f, 21f, 21f), paint)
            }
            Kind.REFRESH -> {
                // Open arc starting 40 degrees clockwise from three o'clock and sweeping 290,
                // leaving a 70 degree gap on the right.
                canvas.drawArc(RectF(4f, 4f, 20f, 20f), 40f, 290f, false, paint)
                canvas.drawPath(pathOf(20f, 3f, 20f, 9f, 14f, 9f), paint)
            }
            Kind.CANCEL -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                canvas.drawPath(pathOf(9f, 9f, 15f, 15f), paint)
                canvas.drawPath(pathOf(15f, 9f, 9f, 15f), paint)
            }
            Kind.PIN -> {
                val path = Path().apply {
                    moveTo(12f, 22f)
                    cubicTo(9f, 18f, 4f, 13f, 4f, 9f)
                    // Control points sit above the box at y -1, but the curve only rises to y 1.5:
                    // (9 + 3 × -1 + 3 × -1 + 9) / 8.
                    cubicTo(4f, -1f, 20f, -1f, 20f, 9f)
                    cubicTo(20f, 13f, 15f, 18f, 12f, 22f)
                }
                canvas.drawPath(path, paint)
                canvas.drawCircle(12f, 8.5f, 2.5f, paint)
            }
        }
        // Undoes the translate and scale, leaving the caller's canvas unchanged.
        canvas.restoreToCount(save)
    }

    /**
     * Reads x, y pairs: the first starts the path and each later pair adds a straight segment, so
     * the count must be even and at least two; pathOf(8f, 8f, 16f, 8f) is one horizontal line.
     */
    private fun pathOf(vararg points: Float): Path = Path().apply {
        moveTo(points[0], points[1])
        for (i in 2 until points.size step 2) {
            lineTo(points[i], points[i + 1])
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
