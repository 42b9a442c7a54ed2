package com.valrefen.fcc.sigcap

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import com.valrefen.poilib.sigcap.SigCapData

/**
 * Factory for sig cap drawables
 */
object SigCapDrawableFactory {

    /**
     * Create a sig cap drawable
     *
     * @param resources A [Resources] object used while creating the bitmap
     * @param data [SigCapData] object used to create the drawable
     * @param backgroundColor Int for the background color (defaults to transparent)
     * @param penColor Int for the pen color (defaults to black)
     *
     * @return A [Drawable] of the sig cap data
     */
    @JvmOverloads
    fun create(resources: Resources, data: SigCapData, @ColorInt backgroundColor: Int = Color.TRANSPARENT, @ColorInt penColor: Int = Color.BLACK): Drawable  {
        val backgroundPaint = Paint().apply {
            style = Paint.Style.FILL
            color = backgroundColor
        }

        // No stroke width is set, so lines use Paint's default hairline width.
        val linePaint = Paint().apply {
            style = Paint.Style.STROKE
            color = penColor
        }

        // Creating the bitmap throws if the width or height is zero.
        val bitmap = Bitmap.createBitmap(data.width, data.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawPaint(backgroundPaint)

        var idx = 0
        data.points.forEach { point ->
            idx++;
            // Pen-up points draw nothing. A pen-down point is joined to the next point by a line.
            // It is drawn as a dot when the next point is pen-up or it is the last point.
            if (!point.isPenUp) {
                val nextPoint = if (idx < data.points.size) data.points[idx] else null
                if (nextPoint == null || nextPoint.isPenUp) {
                    canvas.drawPoint(point.x.toFloat(), point.y.toFloat(), linePaint)
                } else {
                    canvas.drawLine(point.x.toFloat(), point.y.toFloat(), nextPoint.x.toFloat(), nextPoint.y.toFloat(), linePaint)
                }
            }
        }

        return BitmapDrawable(resources, bitmap)
    }
}
