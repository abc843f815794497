/*
 * Paints a full-bleed page background in three layers: a solid page color, a faint artwork bitmap
 * chosen by orientation, and a vertical wash that fades a top band into the page color. Decoded
 * bitmaps sit in one cache shared by every instance and keyed by resource, so each resource is
 * decoded once. onBoundsChange sets the band height and the classic ivory gradient. draw rebuilds
 * that gradient from the theme's page color when dark mode or a non-classic palette is active.
 */
package ru.braririo.screen

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

class RemoteBotanicalBackground(context: Context) : Drawable() {
    companion object {
        /**
         * Shared by all instances and guarded by synchronizing on the map itself.
         */
        private val bitmaps = mutableMapOf<Int, Bitmap?>()
    }

    private val appContext = context.applicationContext
    private val resources: Resources = context.applicationContext.resources
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val headerWash = Paint(Paint.ANTI_ALIAS_FLAG)
    private var headerBottom = 0f
    private var opacity = 255

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // The band ends at 34% of the height, capped at 136dp; a 1000 px tall bounds at density 2
        // gives min(340, 272) = 272 px below the top.
        headerBottom = bounds.top + minOf(bounds.height() * 0.34f, resources.displayMetrics.density * 136f)
        if (!bounds.isEmpty) {
            headerWash.shader = LinearGradient(
                bounds.left.toFloat(), bounds.top.toFloat(), bounds.left.toFloat(), headerBottom,
                intArrayOf(RemoteStyle.ivory, Color.argb(235, 248, 250, 244), Color.argb(0, 248, 250, 244)),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
            )
        }
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        val dark = AppTheme.dark(appContext)
        val custom = AppTheme.palettePreference(appContext) != PalettePreference.CLASSIC
        val page = if (dark || custom) AppTheme.pageColor(appContext) else RemoteStyle.ivory
        if (dark || custom) {
            headerWash.shader = LinearGradient(
                b.left.toFloat(), b.top.toFloat(), b.left.toFloat(), headerBottom,
                intArrayOf(
                    page,
                    Color.argb(235, Color.red(page), Color.green(page), Color.blue(page)),
                    Color.argb(0, Color.red(page), Color.green(page), Color.blue(page)),
                ),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
            )
        } else {
            // Restores the classic ivory gradient in case an earlier draw replaced it with a
            // themed one.
            onBoundsChange(b)
        }
        val resource =
            if (b.width() > b.height()) R.drawable.braririo_background_wide else R.drawable.braririo_background_tall
        val artwork = synchronized(bitmaps) {
            bitmaps.getOrPut(resource) {
                // inSampleSize 2 decodes at half width and half height, a quarter of the pixels,
                // and inScaled false skips density scaling.
                BitmapFactory.decodeResource(
                    resources,
                    resource,
                    BitmapFactory.Options().apply { inScaled = false; inSampleSize = 2 },
                )
            }
        }

        canvas.save()
        canvas.clipRect(b)
        canvas.drawColor(page)
        if (artwork != null) {
            // Scales the artwork alpha by the value from setAlpha; in light mode at opacity 128
            // this gives 108 * 128 / 255 = 54.
            paint.alpha = (if (dark) 25 else 108) * opacity / 255
            canvas.drawBitmap(artwork, null, RectF(b), paint)
            // The wash is drawn only together with the artwork, so it is skipped when the bitmap
            // is null.
            canvas.drawRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), headerBottom, headerWash)
        }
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
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
