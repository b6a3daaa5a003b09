/*
 * Draws a stroked camera outline in a 24 by 24 unit space scaled to the bounds: a rounded body, a
 * lens circle, an open trapezoid on top and a small dot. The tint is fixed at construction; alpha
 * and color filter changes update the paint and redraw.
 */
package com.aldeza.inspection

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Themed camera glyph (no emoji). */
class FuelCameraIcon(private val tint: Int) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tint
        style = Paint.Style.STROKE
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val save = canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        canvas.scale(b.width() / 24f, b.height() / 24f)

        val body = RectF(3f, 6f, 21f, 20f)
        canvas.drawRoundRect(body, 2.5f, 2.5f, paint)

        canvas.drawCircle(12f, 13f, 4f, paint)

        // Left open, so the body's top edge closes the shape between x 7 and 17.
        val prism = Path().apply {
            moveTo(7f, 6f)
            lineTo(8.5f, 3f)
            lineTo(15.5f, 3f)
            lineTo(17f, 6f)
        }
        canvas.drawPath(prism, paint)
        canvas.drawCircle(18f, 9f, 0.6f, paint)

        // Restores the canvas to its state before the translate and scale.
        canvas.restoreToCount(save)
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
