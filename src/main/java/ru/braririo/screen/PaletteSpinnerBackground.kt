/*
 * Paints a spinner background as a rounded box in the current app palette, which is read from
 * AppTheme on every draw. Focus or press switches it to the selected fill, a focus-coloured border
 * and a thicker stroke. Stateful handling makes each state change trigger a redraw.
 */
package ru.braririo.screen

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class PaletteSpinnerBackground(private val context: Context) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val area = RectF()
    private var opacity = 255

    /**
     * Always reports a change, so the focused and pressed looks get redrawn.
     */
    override fun onStateChange(state: IntArray): Boolean {
        invalidateSelf()
        return true
    }

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty) return
        val palette = AppTheme.palette(context)
        val active = state.contains(android.R.attr.state_focused) ||
            state.contains(android.R.attr.state_pressed)
        val density = context.resources.displayMetrics.density
        val stroke = (if (active) 3f else 1f) * density
        // Insetting by half the stroke keeps the border inside bounds. At density 2, an active
        // 6-pixel stroke moves each edge in by 3 pixels.
        area.set(
            bounds.left + stroke / 2,
            bounds.top + stroke / 2,
            bounds.right - stroke / 2,
            bounds.bottom - stroke / 2,
        )
        paint.style = Paint.Style.FILL
        paint.color = if (active) palette.selected else palette.surface
        // Setting color replaces the paint's alpha, so opacity is applied again after each colour
        // change.
        paint.alpha = opacity
        canvas.drawRoundRect(area, 14 * density, 14 * density, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.color = if (active) palette.focus else palette.line
        paint.alpha = opacity
        canvas.drawRoundRect(area, 14 * density, 14 * density, paint)
    }

    override fun setAlpha(alpha: Int) {
        opacity = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun isStateful(): Boolean = true
}
