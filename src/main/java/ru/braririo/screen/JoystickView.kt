/*
 * A circular touch joystick with five buttons laid out in a cross. A drag inside the circle is
 * handed to JoystickGesture, and every emitted direction is passed to send. A button click sends
 * its direction once. begin can veto a drag or click before it starts. stop is called when a held
 * direction changes or a drag ends without OK, and ended follows each completed interaction.
 * generation and scheduled together keep only the current repeat runnable alive on the main
 * thread. release is the shared reset, used on disable, focus loss, size or visibility change,
 * detach, and extra pointers.
 */
package ru.braririo.screen

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

/**
 * If send returns false, the click path calls stop and the touch path releases the gesture.
 */
internal class JoystickView(
    context: Context,
    private val send: (JoystickDirection) -> Boolean,
    private val stop: () -> Unit,
    private val begin: () -> Boolean = { true },
    private val ended: () -> Unit = {},
) : FrameLayout(context) {
    private val gesture = JoystickGesture()
    private val handler = Handler(Looper.getMainLooper())
    private val buttons = LinkedHashMap<JoystickDirection, Button>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Holds the one pending repeat runnable so it can be removed from the handler.
    private var scheduled: Runnable? = null
    private var started = false
    // Stays false until every button is added, so setEnabled, visibility changes and release skip
    // the buttons before then. The final isEnabled = false in init is the first call that sees it
    // true.
    private var initialized = false
    // Incremented on every reset. Repeat runnables capture it and do nothing once it has changed.
    private var generation = 0
    private var centerX = 0f
    private var centerY = 0f
    // Starts at 1, not 0, so coordinates never divides by zero before the first layout.
    private var radius = 1f
    private var diameter = 0
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    init {
        setWillNotDraw(false)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        contentDescription = "Джойстик для навигации телевизора"
        JoystickDirection.entries.forEach { direction ->
            val button = Button(context)
            RemoteStyle.style(button, direction == JoystickDirection.OK, true)
            button.text = direction.symbol
            button.textSize = if (direction == JoystickDirection.OK) 18f else 26f
            button.contentDescription = direction.title
            button.tooltipText = direction.title
            button.background = ControllerChrome(context, direction == JoystickDirection.OK)
            button.setPadding(0, 0, 0, 0)
            button.maxLines = 1
            button.isFocusable = true
            // Moving keyboard focus off any button aborts a running drag.
            button.setOnFocusChangeListener { _, focused -> if (!focused) release() }
            button.setOnClickListener {
                if (button.isEnabled && isEnabled && button.isShown && button.hasWindowFocus()) {
                    // Any drag in progress is cancelled before the single click is sent.
                    release()
                    if (begin()) {
                        if (!send(direction)) stop()
                        ended()
                    }
                }
            }
            buttons[direction] = button
            addView(button)
        }
        initialized = true
        // The view starts disabled until setReady(true) is called.
        isEnabled = false
    }
    fun setReady(value: Boolean) { isEnabled = value }
    override fun setEnabled(value: Boolean) {
        // Releasing before the super call means disabling also stops a held direction.
        if (initialized && !value) release()
        super.setEnabled(value)
        if (initialized) buttons.values.forEach { it.isEnabled = value }
        invalidate()
    }
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val width = MeasureSpec.getSize(widthSpec).coerceAtLeast(dp(160))
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // For example, a portrait width of 400dp gives a diameter of 240dp, while landscape caps
        // it at 160dp.
        diameter = minOf(width, dp(if (landscape) 160 else 240))
        // A 240dp diameter gives min(64dp, 80dp) = 64dp buttons. A 160dp diameter gives min(48dp,
        // 53dp) = 48dp.
        val buttonSize = minOf(dp(if (diameter <= dp(180)) 48 else 64), diameter / 3)
        buttons.values.forEach { it.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY)) }
        setMeasuredDimension(View.resolveSize(width, widthSpec), View.resolveSize(diameter, heightSpec))
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        centerX = width / 2f; centerY = height / 2f
        // The radius uses the smaller of the measured diameter and the actual height, so the
        // circle fits.
        radius = minOf(diameter, height) / 2f
        // Button centers sit at 63% of the radius. A radius of 120dp gives an offset of about
        // 75.6dp.
        val offset = radius * .63f
        buttons.forEach { (direction, button) ->
            val x = centerX + when (direction) { JoystickDirection.LEFT -> -offset; JoystickDirection.RIGHT -> offset; else -> 0f }
            val y = centerY + when (direction) { JoystickDirection.UP -> -offset; JoystickDirection.DOWN -> offset; else -> 0f }
            val halfSize = button.measuredWidth / 2
            button.layout(x.toInt() - halfSize, y.toInt() - halfSize, x.toInt() + halfSize, y.toInt() + halfSize)
        }
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val palette = AppTheme.palette(context)
        paint.style = Paint.Style.FILL; paint.color = palette.selected
        canvas.drawCircle(centerX, centerY, (radius - dp(3)).coerceAtLeast(1f), paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(1).toFloat(); paint.color = palette.line
        canvas.drawCircle(centerX, centerY, (radius - dp(3)).coerceAtLeast(1f), paint)
        gesture.direction?.let { direction ->
            val startAngle = when (direction) {
                JoystickDirection.LEFT -> 135f
                JoystickDirection.RIGHT -> 315f
                JoystickDirection.UP -> 225f
                JoystickDirection.DOWN -> 45f
                JoystickDirection.OK -> 0f
            }
            paint.color = palette.accent; paint.strokeWidth = dp(5).toFloat()
            canvas.drawArc(centerX - radius + dp(5), centerY - radius + dp(5), centerX + radius - dp(5), centerY + radius - dp(5), startAngle, 90f, false, paint)
        }
    }
    // A DOWN inside the circle is taken from the child buttons and handled here as a drag. Once
    // the drag has started, every later event is intercepted as well.
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = isEnabled && (started || event.actionMasked == MotionEvent.ACTION_DOWN && inside(event.x, event.y))
    private fun inside(x: Float, y: Float): Boolean {
        if (radius <= 0f) return false
        val dx = x - centerX; val dy = y - centerY
        // The factor 1.16 is about 1.077², so the hit area matches the gesture's 1.08 rim.
        return dx * dx + dy * dy <= radius * radius * 1.16f
    }
    // Converts to units of the radius. With a radius of 120, a point 60px left of center gives x =
    // -0.5.
    private fun coordinates(event: MotionEvent, pointerIndex: Int): Pair<Float, Float> = Pair((event.getX(pointerIndex) - centerX) / radius, (event.getY(pointerIndex) - centerY) / radius)
    private fun visual() {
        // The OK button is highlighted while a drag is active with no direction held.
        buttons.forEach { (direction, button) -> button.isSelected = started && (gesture.direction == direction || direction == JoystickDirection.OK && gesture.direction == null) }
        invalidate()
    }
    private fun emit(direction: JoystickDirection): Boolean {
        // Any failure releases the gesture, which also calls stop and ended.
        if (!isEnabled || !isShown || !hasWindowFocus() || !send(direction)) { release(); return false }
        return true
    }
    private fun schedule() {
        scheduled?.let(handler::removeCallbacks); scheduled = null
        // When there is no repeat time, for example in the center, no timer is posted.
        val due = gesture.repeatAt ?: return
        val token = generation
        val action = object : Runnable {
            override fun run() {
                scheduled = null
                // This runnable belongs to a gesture that has already been reset.
                if (token != generation || !started) return
                val repeated = gesture.repeat(SystemClock.uptimeMillis())
                // A null result means the repeat is not due yet, so the runnable is posted again
                // rather than emitting.
                if (repeated == null || emit(repeated)) {
                    if (token == generation && started) schedule()
                }
            }
        }
        scheduled = action
        // The delay is clamped to at least 1 ms in case the due time has already passed.
        handler.postDelayed(action, (due - SystemClock.uptimeMillis()).coerceAtLeast(1))
    }
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) { release(); return false }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                release()
                // A DOWN outside the circle, without window focus, or vetoed by begin is not
                // consumed.
                if (!inside(event.x, event.y) || !hasWindowFocus() || !begin()) return false
                started = true
                // Stops ancestors, such as a scroll container, from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                val (x, y) = coordinates(event, 0)
                val emitted = gesture.begin(event.getPointerId(0), x, y, SystemClock.uptimeMillis())
                // A negative pointer means the gesture rejected the down, because it was outside
                // the rim or had a bad id.
                if (gesture.pointer < 0) { release(); return false }
                // On failure, emit has already released everything, but the event is still
                // consumed.
                if (emitted != null && !emit(emitted)) return true
                visual(); schedule()
            }
            MotionEvent.ACTION_MOVE -> {
                if (!started) return true
                val pointerIndex = event.findPointerIndex(gesture.pointer)
                if (pointerIndex < 0) { release(); return true }
                val previous = gesture.direction
                val (x, y) = coordinates(event, pointerIndex)
                val emitted = gesture.move(gesture.pointer, x, y, SystemClock.uptimeMillis())
                if (gesture.pointer < 0) { release(); return true }
                // Any change of held direction, including returning to the center, calls stop
                // before the new direction is emitted.
                if (previous != gesture.direction) stop()
                if (emitted != null && !emit(emitted)) return true
                visual(); schedule()
            }
            MotionEvent.ACTION_UP -> {
                if (!started) return true
                val pointerIndex = event.findPointerIndex(gesture.pointer)
                // OK results only from a tap that stayed in the center throughout. Anything else
                // gives null.
                val final = if (pointerIndex < 0) null else coordinates(event, pointerIndex).let { (x, y) -> gesture.finish(event.getPointerId(pointerIndex), x, y) }
                // The reset is done inline rather than through release, because release would call
                // stop even when OK is about to be emitted. Here exactly one of emit or stop runs,
                // followed by ended.
                generation++
                scheduled?.let(handler::removeCallbacks); scheduled = null
                started = false
                gesture.cancel()
                parent?.requestDisallowInterceptTouchEvent(false)
                visual()
                if (final == JoystickDirection.OK) emit(final) else stop()
                ended()
            }
            // A second finger aborts the drag.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> release()
            // Only lifting the tracked pointer aborts. Lifting other pointers is ignored.
            MotionEvent.ACTION_POINTER_UP -> if (event.getPointerId(event.actionIndex) == gesture.pointer) release()
        }
        return true
    }
    fun release() {
        generation++; scheduled?.let(handler::removeCallbacks); scheduled = null
        val wasStarted = started
        started = false; gesture.cancel(); parent?.requestDisallowInterceptTouchEvent(false)
        // The callbacks run only if a drag was active, so repeated release calls do not repeat
        // them.
        if (wasStarted) { stop(); ended() }
        if (initialized) visual()
    }
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // A real size change invalidates the stored center and radius, so any drag is dropped.
        if ((width != oldWidth || height != oldHeight) && initialized) release()
        super.onSizeChanged(width, height, oldWidth, oldHeight)
    }
    override fun onVisibilityChanged(changedView: View, visibility: Int) { if (initialized && visibility != VISIBLE) release(); super.onVisibilityChanged(changedView, visibility) }
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) { if (!hasWindowFocus) release(); super.onWindowFocusChanged(hasWindowFocus) }
    override fun onDetachedFromWindow() { release(); super.onDetachedFromWindow() }
}
