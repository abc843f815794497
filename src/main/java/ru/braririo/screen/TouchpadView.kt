/*
 * Draws a rounded touch surface and turns touches on it into pointer reports. Each MotionEvent is
 * reduced to TouchpadPoint lists and passed to a TouchpadGesture, whose outputs go to report as
 * buttons, dx, dy and wheel. A touch sequence starts only if beginInteraction does not veto it.
 * release ends the sequence, cancels the gesture and the pending hold timer, and calls
 * endInteraction for that sequence. Disabling, resizing, hiding, losing window focus or detaching
 * all force a release, and onDraw reads the gesture's position and held state to paint the contact
 * dot.
 */
package ru.braririo.screen

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button

class TouchpadView(
    context: Context,
    private val report: (Int, Int, Int, Int) -> Unit
) : View(context) {

    var beginInteraction: (() -> Boolean)? = null
    var endInteraction: (() -> Unit)? = null
    /**
     * True from an accepted ACTION_DOWN or performClick until release. release uses it to decide
     * whether endInteraction is owed, so a start that gesture.begin rejects still gets its
     * matching end.
     */
    private var interaction = false
    /**
     * Guards against re-entry while release runs, for example if endInteraction or the parent
     * calls back into release. The finally block clears it even if a callback throws.
     */
    private var releasing = false
    var sensitivity = 1f
    private val handler = Handler(Looper.getMainLooper())
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * The gesture gets the system touch slop and 40 dp in pixels, and its callback unpacks each
     * output into the report lambda.
     */
    private val gesture = TouchpadGesture(slop.toFloat(), resources.displayMetrics.density * 40f) { input ->
        report(input.buttons, input.dx, input.dy, input.wheel)
    }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val hintPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val surface = RectF()
    private val surfaceClip = Path()
    private fun dp(value: Float) = value * resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        // Both values are capped at a quarter of the shorter side so small views keep a valid
        // rect. At density 3 and 40×20 px, inset is min(3, 5) = 3 and radius is min(72, 5) = 5.
        val inset = minOf(dp(1f), minOf(width, height) / 4f)
        val radius = minOf(dp(24f), minOf(width, height) / 4f)
        surface.set(inset, inset, width - inset, height - inset)
        surfaceClip.reset()
        surfaceClip.addRoundRect(surface, radius, radius, Path.Direction.CW)
        // Fill, dot and hints are clipped to the rounded surface. The clip is undone before the
        // border so the stroke is not cut in half at the edge.
        val restored = canvas.save()
        canvas.clipPath(surfaceClip)
        paint.style = Paint.Style.FILL
        val dark = AppTheme.dark(context)
        val palette = AppTheme.palette(context)
        val classic = AppTheme.palettePreference(context) == PalettePreference.CLASSIC
        paint.color = if (!dark && classic) {
            if (isEnabled) Color.argb(240, 241, 247, 240) else Color.argb(225, 241, 244, 239)
        } else palette.surface
        canvas.drawRoundRect(surface, radius, radius, paint)
        val pressed = gesture.held
        // The dot shows only while the gesture is active and not blocked, clamped into the inset
        // area so it stays on the surface.
        if (gesture.active && !gesture.blocked) {
            val dotX = gesture.x.coerceIn(inset, width - inset)
            val dotY = gesture.y.coerceIn(inset, height - inset)
            paint.color = if (!dark && classic) Color.argb(if (pressed) 34 else 20, 25, 111, 92) else Color.argb(if (pressed) 50 else 30, Color.red(palette.accent), Color.green(palette.accent), Color.blue(palette.accent))
            canvas.drawCircle(dotX, dotY, dp(if (pressed) 32f else 25f), paint)
            paint.color = if (!dark && classic) Color.argb(if (pressed) 70 else 44, 25, 111, 92) else Color.argb(if (pressed) 100 else 70, Color.red(palette.accent), Color.green(palette.accent), Color.blue(palette.accent))
            canvas.drawCircle(dotX, dotY, dp(13f), paint)
            paint.color = if (!dark && classic) Color.rgb(32, 112, 94) else palette.accent
            canvas.drawCircle(dotX, dotY, dp(4f), paint)
        }
        // The number of hint lines depends on height: three at 150 dp or more, two from 100 dp,
        // none below that.
        val hints = when {
            height >= dp(150f) -> listOf("Один палец — курсор и щелчок", "Два — прокрутка и правый щелчок", "Три — перетаскивание")
            height >= dp(100f) -> listOf("Два пальца — прокрутка", "Три — перетаскивание")
            else -> emptyList()
        }
        val iconHeight = dp(34f)
        val iconGap = dp(12f)
        val rowHeight = dp(18f)
        // With three hints this is 34 + 12 + 3 × 18 = 100 dp, and top centres that block
        // vertically.
        val contentHeight = iconHeight + if (hints.isEmpty()) 0f else iconGap + hints.size * rowHeight
        val top = (height - contentHeight) / 2f
        // The icon outline is 22 dp wide, with a crossbar 13 dp below its top and a vertical
        // stroke above the crossbar.
        val left = width / 2f - dp(11f)
        val right = width / 2f + dp(11f)
        val bottom = top + iconHeight
        paint.color = if (!dark && classic) if (isEnabled) Color.rgb(120, 148, 131) else Color.rgb(162, 176, 165) else palette.muted
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1.5f)
        canvas.drawRoundRect(left, top, right, bottom, dp(10f), dp(10f), paint)
        canvas.drawLine(width / 2f - dp(10f), top + dp(13f), width / 2f + dp(10f), top + dp(13f), paint)
        canvas.drawLine(width / 2f, top + dp(1f), width / 2f, top + dp(13f), paint)
        paint.style = Paint.Style.FILL
        paint.textSize = dp(12f)
        paint.textAlign = Paint.Align.CENTER
        // Copies the text settings so ellipsize measures with the same size and alignment used for
        // drawing.
        hintPaint.set(paint)
        hints.forEachIndexed { index, hint ->
            val text = TextUtils.ellipsize(hint, hintPaint, maxOf(0f, width - dp(28f)), TextUtils.TruncateAt.END).toString()
            // fontMetrics.top is negative, so subtracting it puts the glyph tops at the row's top
            // edge rather than at the baseline.
            canvas.drawText(text, width / 2f, top + iconHeight + iconGap + index * rowHeight - paint.fontMetrics.top, paint)
        }
        canvas.restoreToCount(restored)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(if (hasFocus()) 2f else 1f)
        paint.color = if (!dark && classic) if (pressed || hasFocus()) Color.rgb(48, 125, 101) else Color.argb(200, 184, 204, 184) else if (pressed || hasFocus()) palette.focus else palette.line
        canvas.drawRoundRect(surface, radius, radius, paint)
        paint.style = Paint.Style.FILL
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled view drops any running sequence and declines the event.
        if (!isEnabled) { release(); return false }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Clears any sequence left from an earlier touch before starting a new one.
                release()
                // Returning false on ACTION_DOWN tells Android this view wants no later events of
                // this touch.
                if (beginInteraction?.invoke() == false) return false
                interaction = true
                if (!gesture.begin(TouchpadPoint(event.getPointerId(0), event.x, event.y), event.eventTime)) {
                    release()
                    return false
                }
                // Keeps a scrolling parent from taking over the touch stream once the gesture has
                // started.
                parent?.requestDisallowInterceptTouchEvent(true)
                isPressed = true
                // The hold fires after 500 ms unless a second pointer, a lifted pointer or a move
                // that leaves the gesture ineligible removes it first.
                handler.postDelayed(hold, 500)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                handler.removeCallbacks(hold)
                // ACTION_POINTER_DOWN already includes the new pointer, so all pointers are
                // passed.
                gesture.change(points(event), event.eventTime)
            }
            MotionEvent.ACTION_MOVE -> {
                gesture.move(points(event), sensitivity)
                if (!gesture.holdEligible) handler.removeCallbacks(hold)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                handler.removeCallbacks(hold)
                // The lifting pointer is still in the event at actionIndex, so it is left out.
                gesture.change(points(event, event.actionIndex), event.eventTime)
            }
            MotionEvent.ACTION_UP -> {
                // A non-zero result from finish raises the view's click through
                // super.performClick. This bypasses the override below, so no second synthetic
                // gesture runs.
                val click = gesture.finish(TouchpadPoint(event.getPointerId(event.actionIndex), event.getX(event.actionIndex), event.getY(event.actionIndex)), event.eventTime)
                release()
                if (click != 0) super.performClick()
            }
            MotionEvent.ACTION_CANCEL -> release()
        }
        // Pressed state is recomputed after every event, so it clears once the gesture ends or
        // becomes blocked.
        isPressed = interaction && gesture.active && !gesture.blocked
        invalidate()
        return true
    }

    // Pointers of the event, leaving out the one at index [skip].
    private fun points(event: MotionEvent, skip: Int = -1): List<TouchpadPoint> = (0 until event.pointerCount).filter { it != skip }.map { TouchpadPoint(event.getPointerId(it), event.getX(it), event.getY(it)) }

    /**
     * Checks interaction and isEnabled again because the timer can fire after the view was
     * released or disabled. uptimeMillis shares the time base of MotionEvent.eventTime.
     */
    private val hold = Runnable {
        if (interaction && isEnabled) {
            gesture.hold(SystemClock.uptimeMillis())
            invalidate()
        }
    }

    /**
     * Runs in order: stop the hold timer, cancel the gesture, clear pressed state, hand touch
     * interception back to the parent, then call endInteraction only if a sequence was open.
     */
    fun release() {
        if (releasing) return
        releasing = true
        val active = interaction
        interaction = false
        try {
            handler.removeCallbacks(hold)
            gesture.cancel()
            isPressed = false
            parent?.requestDisallowInterceptTouchEvent(false)
            if (active) endInteraction?.invoke()
        } finally {
            releasing = false
        }
        invalidate()
    }

    /**
     * Handles clicks that come without a touch, such as accessibility actions. It runs a begin and
     * finish at pointer 0, position (0, 0), and calls the standard click handling in between.
     */
    override fun performClick(): Boolean {
        if (!isEnabled) return false
        release()
        if (beginInteraction?.invoke() == false) return false
        interaction = true
        if (!gesture.begin(TouchpadPoint(0, 0f, 0f), SystemClock.uptimeMillis())) { release(); return false }
        super.performClick()
        gesture.finish(TouchpadPoint(0, 0f, 0f), SystemClock.uptimeMillis())
        release()
        return true
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reported to accessibility services as a button, with a labelled click action while
        // enabled.
        info.className = Button::class.java.name
        if (isEnabled) info.addAction(AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, "Щелчок левой кнопкой мыши"))
    }

    override fun setEnabled(enabled: Boolean) {
        if (initialized && !enabled) release()
        super.setEnabled(enabled); invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Only an actual change of width or height releases the sequence.
        if (initialized && (w != oldw || h != oldh)) release()
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        if (initialized && visibility != VISIBLE) release()
        super.onVisibilityChanged(changedView, visibility)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        if (initialized && !hasWindowFocus) release()
        super.onWindowFocusChanged(hasWindowFocus)
    }

    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }

    /**
     * release uses handler and gesture, which are not yet assigned if one of these overrides runs
     * from the View constructor. initialized stays false until the init block ends, so release is
     * skipped then.
     */
    private var initialized = false

    init {
        contentDescription = "Тачпад"
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        initialized = true
    }
}
