/*
 * A focusable image button that draws the app icon as a translucent white mark over a dark copy of
 * itself. As its background it draws a rounded two-tone ring, but only while the button is focused
 * or pressed. Both drawables are stateful and invalidate themselves on every state change, so
 * focus changes repaint them. The given name becomes both the accessibility description and the
 * tooltip, and a click runs the action. All sizes are converted from dp using the display density.
 */
package ru.braririo.screen

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.widget.ImageButton
import android.widget.ImageView

class TvPlaybackBadge(
    context: Context,
    name: String,
    action: () -> Unit,
) : ImageButton(context) {

    init {
        // mutate gives each copy its own state, so tinting it does not recolor other users of the
        // same icon resource.
        val mark = context.getDrawable(R.drawable.braririo_roots_icon)!!.mutate()
        // The shadow is a second copy of the icon, tinted black at alpha 180 and drawn at the full
        // bounds.
        val shadow = context.getDrawable(R.drawable.braririo_roots_icon)!!.mutate().apply {
            setTint(Color.argb(180, 0, 0, 0))
        }
        setImageDrawable(
            object : Drawable() {
                override fun draw(canvas: Canvas) {
                    shadow.bounds = bounds
                    shadow.draw(canvas)
                    // The mark is inset by 1dp on each side, so the shadow shows as a thin dark
                    // rim around it.
                    val inset = dp(1)
                    mark.bounds = Rect(
                        bounds.left + inset,
                        bounds.top + inset,
                        bounds.right - inset,
                        bounds.bottom - inset,
                    )
                    // The mark's white tint has alpha 235 when this drawable's state includes
                    // focused and 175 otherwise.
                    mark.setTint(
                        Color.argb(
                            if (state.contains(android.R.attr.state_focused)) 235 else 175,
                            255,
                            255,
                            255,
                        ),
                    )
                    mark.draw(canvas)
                }

                // Returning true reports a visual change, so each state update repaints with the
                // matching tint.
                override fun onStateChange(state: IntArray): Boolean {
                    invalidateSelf()
                    return true
                }

                override fun isStateful() = true
                // Alpha is passed to both layers, while color filters are ignored.
                override fun setAlpha(alpha: Int) {
                    mark.alpha = alpha
                    shadow.alpha = alpha
                    invalidateSelf()
                }

                override fun setColorFilter(colorFilter: ColorFilter?) = Unit
                @Deprecated("Drawable opacity")
                override fun getOpacity() = PixelFormat.TRANSLUCENT
                // With 10dp of padding on each side, the 24dp icon fills exactly the 44dp minimum:
                // 10 + 24 + 10.
                override fun getIntrinsicWidth() = dp(24)
                override fun getIntrinsicHeight() = dp(24)
            },
        )
        // Clearing the tint list keeps any theme image tint from recoloring the custom mark.
        imageTintList = null
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(dp(10), dp(10), dp(10), dp(10))
        minimumWidth = dp(44)
        minimumHeight = dp(44)
        contentDescription = name
        tooltipText = name
        isFocusable = true
        isFocusableInTouchMode = true
        // Removing the state list animator and elevation stops the button from gaining a raised
        // shadow when pressed.
        stateListAnimator = null
        elevation = 0f
        backgroundTintList = null
        background = object : Drawable() {
            private val outline = RectF()
            private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
            }

            override fun draw(canvas: Canvas) {
                // Nothing is drawn unless the state is focused or pressed, so the idle button has
                // an invisible background.
                if (
                    !state.contains(android.R.attr.state_focused) &&
                    !state.contains(android.R.attr.state_pressed)
                ) {
                    return
                }
                outline.set(bounds)
                // The ring sits 6dp inside the bounds. It is drawn twice on the same path: first a
                // 3dp dark stroke, then a thinner light stroke, which leaves a light line with
                // dark edges.
                outline.inset(dp(6).toFloat(), dp(6).toFloat())
                stroke.strokeWidth = dp(3).toFloat()
                stroke.color = Color.argb(190, 0, 0, 0)
                canvas.drawRoundRect(outline, dp(9).toFloat(), dp(9).toFloat(), stroke)
                // This width is not truncated like dp() is. At a density of 2.625 it is about
                // 3.94px.
                stroke.strokeWidth = resources.displayMetrics.density * 1.5f
                stroke.color = 0xFFEFE8D1.toInt()
                canvas.drawRoundRect(outline, dp(9).toFloat(), dp(9).toFloat(), stroke)
            }

            override fun onStateChange(state: IntArray): Boolean {
                invalidateSelf()
                return true
            }

            override fun isStateful() = true
            override fun setAlpha(alpha: Int) = Unit
            override fun setColorFilter(colorFilter: ColorFilter?) = Unit
            @Deprecated("Drawable opacity")
            override fun getOpacity() = PixelFormat.TRANSLUCENT
        }
        setOnClickListener { action() }
    }

    /**
     * The result is truncated toward zero. At density 2.625, 10dp becomes 26.25 and then 26px, and
     * 1dp becomes 2px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
