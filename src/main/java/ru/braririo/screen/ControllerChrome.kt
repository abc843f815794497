/*
 * Paints a pill-shaped control background and outline as a stateful Drawable, taking fill and
 * stroke colors from AppTheme's palette. The colors follow the host view's enabled, pressed or
 * selected, and focused states. Each state change triggers a redraw, and draw reads the current
 * state every time. Alpha and the color filter are kept in fields and on the shared Paint, so they
 * apply to every later draw.
 */
package ru.braririo.screen

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.min

class ControllerChrome(
    private val context: Context,
    private val primary: Boolean = false,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var opacity = 255

    /**
     * Returning true on every state change tells the framework the look may have changed, even
     * when the new state draws the same.
     */
    override fun onStateChange(state: IntArray): Boolean {
        invalidateSelf()
        return true
    }

    /**
     * Reads Drawable's current state array; an attribute that is absent counts as false.
     */
    private fun isState(attr: Int) = state.contains(attr)

    override fun draw(canvas: Canvas) {
        val palette = AppTheme.palette(context)
        val enabled = isState(android.R.attr.state_enabled)
        val selected = isState(android.R.attr.state_pressed) || isState(android.R.attr.state_selected)
        val focused = isState(android.R.attr.state_focused)
        // A focused outline is 3dp, otherwise 1dp. At density 2.0 a focused stroke is 6px, so the
        // inset is 3px.
        val stroke = (if (focused) 3f else 1f) * context.resources.displayMetrics.density
        // Inset by half the stroke so the outline stays inside the bounds.
        val inset = stroke / 2f
        rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset)
        // Half the shorter side makes the ends fully round; a 200x48 rect gets radius 24.
        val radius = min(rect.width(), rect.height()) / 2f
        paint.style = Paint.Style.FILL
        // Disabled wins over primary and selected, so a disabled primary control still gets the
        // surface fill.
        paint.color = when {
            !enabled -> palette.surface
            primary -> palette.primary
            selected -> palette.selected
            else -> palette.surface
        }
        // Setting paint.color also replaces the paint's alpha, so the stored opacity must be
        // reapplied after each color assignment.
        paint.alpha = opacity
        canvas.drawRoundRect(rect, radius, radius, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        // The outline ignores the enabled state, and focus takes precedence over pressed or
        // selected.
        paint.color = when {
            focused -> palette.focus
            selected -> palette.accent
            else -> palette.line
        }
        paint.alpha = opacity
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    override fun setAlpha(alpha: Int) {
        // Out-of-range values are clamped, so 300 becomes 255 and -5 becomes 0.
        opacity = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reports TRANSLUCENT even at full alpha, because the rounded corners leave transparent
     * pixels.
     */
    @Deprecated("Drawable opacity")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    /**
     * Must be true for the framework to deliver view state changes to onStateChange.
     */
    override fun isStateful() = true
}
