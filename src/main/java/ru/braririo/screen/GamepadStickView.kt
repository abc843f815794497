/*
 * A round on-screen analog stick: it tracks one touch pointer, or takes four accessibility
 * direction actions, and turns the position into an offset from the center clamped to the unit
 * disc. The offset goes through GamepadTouchMath.axes, and the changed callback runs only when the
 * integer axes differ from the last ones reported. The begin callback is asked before each gesture
 * starts, and a false result aborts it. release resets everything and reports (0, 0). Disabling,
 * focus or window-focus loss, a resize, hiding, detaching and configure all call it so the stick
 * cannot stay deflected.
 */
package ru.braririo.screen

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.SeekBar
import kotlin.math.hypot
import kotlin.math.min

class GamepadStickView(
    context: Context,
    private val name: String,
    private val begin: () -> Boolean,
    private val changed: (Int, Int) -> Unit
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted after an accessibility action so the stick springs back to center; release removes it
     * so it cannot fire again later.
     */
    private val accessibilityEnd = Runnable { release() }

    /**
     * Id of the only finger followed; other pointers are ignored.
     */
    private var pointer = MotionEvent.INVALID_POINTER_ID
    /**
     * The knob offset after normalization, always inside the unit disc, and read by onDraw.
     */
    private var x = 0f
    private var y = 0f
    /**
     * The last axes reported through changed, used to skip duplicate callbacks.
     */
    private var lastX = 0
    private var lastY = 0
    private var sensitivity = 1f
    private var deadZone = 0.12f
    /**
     * Lets the overrides below skip release until the init block has run.
     */
    private var initialized = false

    var touching = false
        private set

    init {
        contentDescription = name
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        initialized = true
    }

    /**
     * Scales only when the length is above 1, so (1.5, 2.0) has length 2.5 and becomes (0.6, 0.8),
     * while shorter offsets stay as they are.
     */
    private fun update(nx: Float, ny: Float) {
        val magnitude = hypot(nx, ny).coerceAtLeast(1f)
        x = nx / magnitude
        y = ny / magnitude
        val (axisX, axisY) = GamepadTouchMath.axes(x, y, sensitivity, deadZone)
        if (axisX != lastX || axisY != lastY) {
            lastX = axisX
            lastY = axisY
            changed(lastX, lastY)
        }
        invalidate()
    }

    private fun update(event: MotionEvent, index: Int) {
        // A touch farther out than 0.32 of the smaller side saturates. In a 200×200 view the
        // radius is 64, so a touch at x=196 gives (196−100)/64 = 1.5, which is clamped to 1.
        val radius = min(width, height) * 0.32f
        // Before layout the size is zero, and this return avoids dividing by a zero radius.
        if (radius <= 0f) return
        update((event.getX(index) - width / 2f) / radius, (event.getY(index) - height / 2f) / radius)
    }

    /**
     * changed(0, 0) fires only if the axes were nonzero or a touch was active, so repeated calls
     * report nothing new; notify = false resets silently.
     */
    fun release(notify: Boolean = true) {
        val wasTouching = touching
        handler.removeCallbacks(accessibilityEnd)
        pointer = MotionEvent.INVALID_POINTER_ID
        touching = false
        x = 0f
        y = 0f
        val changedAxes = lastX != 0 || lastY != 0
        lastX = 0
        lastY = 0
        if ((changedAxes || wasTouching) && notify) changed(0, 0)
        invalidate()
    }

    fun configure(sensitivity: Float, deadZone: Float) {
        // The stick returns to neutral under the old settings before the new ones apply.
        release()
        this.sensitivity = sensitivity
        this.deadZone = deadZone
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            release()
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Clears any state left from an accessibility action or a lost gesture.
                release()
                // Returning false on DOWN means the rest of this gesture is not delivered to the
                // view.
                if (!hasWindowFocus() || !begin()) return false
                pointer = event.getPointerId(0)
                touching = true
                // Stops a scrolling parent from taking the drag away.
                parent?.requestDisallowInterceptTouchEvent(true)
                update(event, 0)
            }
            MotionEvent.ACTION_MOVE -> {
                val index = event.findPointerIndex(pointer)
                if (index < 0) {
                    release()
                } else {
                    update(event, index)
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Only lifting the tracked finger ends the drag.
                if (event.getPointerId(event.actionIndex) == pointer) release()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                release()
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val palette = AppTheme.palette(context)
        val density = resources.displayMetrics.density
        // Inset by 2dp so the outline stroke is not clipped at the view edge.
        val radius = min(width, height) / 2f - 2f * density
        val centerX = width / 2f
        val centerY = height / 2f

        paint.style = Paint.Style.FILL
        paint.color = palette.surface
        canvas.drawCircle(centerX, centerY, radius, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = if (hasFocus()) 3f * density else density
        paint.color = if (hasFocus()) palette.focus else palette.line
        canvas.drawCircle(centerX, centerY, radius, paint)
        paint.strokeWidth = density
        paint.color = palette.line
        canvas.drawLine(centerX - radius * 0.5f, centerY, centerX + radius * 0.5f, centerY, paint)
        canvas.drawLine(centerX, centerY - radius * 0.5f, centerX, centerY + radius * 0.5f, paint)

        paint.style = Paint.Style.FILL
        paint.color = if (touching) palette.primary else palette.selected
        // The knob center moves at most 0.6 of the radius, and with its 0.37 radius it reaches
        // 0.97, so it stays inside the base circle.
        canvas.drawCircle(
            centerX + x * radius * 0.6f,
            centerY + y * radius * 0.6f,
            radius * 0.37f,
            paint
        )
        paint.style = Paint.Style.STROKE
        paint.color = palette.accent
        paint.strokeWidth = 2f * density
        canvas.drawCircle(
            centerX + x * radius * 0.6f,
            centerY + y * radius * 0.6f,
            radius * 0.37f,
            paint
        )
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reported as a SeekBar so accessibility services treat the stick as an adjustable
        // control.
        info.className = SeekBar::class.java.name
        // Action ids are the base plus the list index, and performAccessibilityAction subtracts
        // the base to get the direction back.
        if (isEnabled) {
            // Custom action ids: up, right, down, left in that order
            listOf("Вверх", "Вправо", "Вниз", "Влево").forEachIndexed { index, label ->
                info.addAction(AccessibilityNodeInfo.AccessibilityAction(0x01001100 + index, "$name: $label"))
            }
        }
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        if (action !in 0x01001100..0x01001103) return super.performAccessibilityAction(action, arguments)
        if (!isEnabled || !isShown || !hasWindowFocus()) return false
        release()
        if (!begin()) return false
        // Set without a pointer so onDraw shows the active color while the action lasts.
        touching = true
        // A step of 1 is full deflection; with the default settings, up gives (0, −127).
        val step = 1f
        when (action - 0x01001100) {
            0 -> update(0f, -step)
            1 -> update(step, 0f)
            2 -> update(0f, step)
            3 -> update(-step, 0f)
        }
        // Releases the stick 100 ms later, which sends (0, 0).
        handler.postDelayed(accessibilityEnd, 100L)
        return true
    }

    override fun setEnabled(enabled: Boolean) {
        if (initialized && !enabled) release()
        super.setEnabled(enabled)
        invalidate()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (initialized && !gainFocus) release()
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // A new size changes the touch-to-offset mapping, so an ongoing drag is dropped.
        if (initialized && (w != oldw || h != oldh)) release()
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        if (initialized && visibility != VISIBLE) release()
        super.onVisibilityChanged(changedView, visibility)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        if (!hasWindowFocus && initialized) release()
        super.onWindowFocusChanged(hasWindowFocus)
    }

    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }
}
