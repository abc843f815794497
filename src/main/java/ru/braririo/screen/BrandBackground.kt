/*
 * Paints the page colour and then a faded brand image over it, choosing a wide or tall picture by
 * the shape of the bounds. The image is scaled to cover the bounds and centred. Decoded bitmaps
 * are kept in a cache shared by all instances and keyed by resource, so each picture is decoded
 * once.
 */
package ru.braririo.screen

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class BrandBackground(context: Context) : Drawable() {
    companion object {
        /**
         * The cache is shared across instances and guarded by locking on the map itself in draw.
         */
        private val bitmaps = mutableMapOf<Int, Bitmap>()
    }

    private val appContext = context.applicationContext
    private val resources: Resources = context.applicationContext.resources
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = 100 }
    private var opacity = 255

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty) return
        val res = if (bounds.width() > bounds.height()) R.drawable.braririo_background_wide
        else R.drawable.braririo_background_tall
        val bitmap = synchronized(bitmaps) {
            bitmaps.getOrPut(res) {
                BitmapFactory.decodeResource(
                    resources,
                    res,
                    BitmapFactory.Options().apply {
                        // Decodes at half size in each dimension, without density scaling.
                        inSampleSize = 2
                        inScaled = false
                    }
                )
            }
        }
        val dark = AppTheme.dark(appContext)
        canvas.drawColor(AppTheme.pageColor(appContext))
        // The larger ratio makes the image cover the bounds. For example, 1000x500 bounds over a
        // 500x500 bitmap scale by 2, and the 1000-tall image is clipped at the top and bottom.
        val scale = maxOf(
            bounds.width().toFloat() / bitmap.width,
            bounds.height().toFloat() / bitmap.height
        )
        val width = bitmap.width * scale
        val height = bitmap.height * scale
        val left = bounds.exactCenterX() - width / 2
        val top = bounds.exactCenterY() - height / 2
        canvas.save()
        canvas.clipRect(bounds)
        // The base alpha is 25 in dark mode or 100 in light, scaled by the opacity from setAlpha.
        // For example, opacity 128 in light mode gives 50.
        paint.alpha = (if (dark) 25 else 100) * opacity / 255
        canvas.drawBitmap(bitmap, null, RectF(left, top, left + width, top + height), paint)
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        opacity = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun setColorFilter(filter: ColorFilter?) {
        paint.colorFilter = filter
        invalidateSelf()
    }

    @Deprecated("Drawable opacity")
    override fun getOpacity() = PixelFormat.OPAQUE
}
