/*
 * A Button that reports held and released states through changed, with begin deciding whether a
 * press may start. A touch down tracks its first pointer and reports true. Lifting, cancelling or
 * losing that pointer releases it, as do losing focus, being disabled, hidden or detached. Every
 * release goes through cancel, which reports false only if the button was held.
 */
package ru.braririo.screen

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.widget.Button

class GamepadHeldButton(
    context: Context,
    label: String,
    name: String,
    private val begin: () -> Boolean,
    private val changed: (Boolean) -> Unit
) : Button(context) {
    private val handler = Handler(Looper.getMainLooper())
    private val pulseEnd = Runnable { cancel() }
    /**
     * Stays INVALID_POINTER_ID (-1) when no finger is tracked; the ACTION_MOVE check depends on
     * this being negative.
     */
    private var pointer = MotionEvent.INVALID_POINTER_ID
    var held = false
        private set

    init {
        RemoteStyle.style(this, compact = true); text = label; contentDescription = name
        tooltipText = name; maxLines = 1; textSize = if (label.length > 2) 12f else 25f
        setPadding(0, 0, 0, 0); background = ControllerChrome(context)
        setOnFocusChangeListener { _, focused -> if (!focused) cancel() }
    }

    private fun hold() {
        // changed(true) fires only on the change from released to held.
        if (!held) { held = true; isPressed = true; changed(true) }
    }

    /**
     * Also removes a pending pulseEnd, so an old click pulse cannot end a later press early. With
     * notify = false, state clears without calling changed.
     */
    fun cancel(notify: Boolean = true) {
        handler.removeCallbacks(pulseEnd); pointer = MotionEvent.INVALID_POINTER_ID
        val wasHeld = held; held = false; isPressed = false
        if (wasHeld && notify) changed(false)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) { cancel(); return false }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Clears any click pulse still running before a new touch starts.
                cancel()
                // Returning false on ACTION_DOWN declines the gesture, so no further events of it
                // arrive.
                if (!hasWindowFocus() || !begin()) return false
                // Stops a parent view from taking the gesture over while the button is held.
                pointer = event.getPointerId(0); parent?.requestDisallowInterceptTouchEvent(true)
                hold()
            }
            MotionEvent.ACTION_UP -> {
                // Calls Button's own performClick, not this override, so a touch release never
                // starts an 80 ms pulse.
                cancel(); parent?.requestDisallowInterceptTouchEvent(false); super.performClick()
            }
            // Only lifting the tracked finger releases; other fingers are ignored.
            MotionEvent.ACTION_POINTER_UP ->
                if (event.getPointerId(event.actionIndex) == pointer) cancel()
            MotionEvent.ACTION_MOVE ->
                if (pointer >= 0 && event.findPointerIndex(pointer) < 0) cancel()
            MotionEvent.ACTION_CANCEL -> { cancel(); parent?.requestDisallowInterceptTouchEvent(false) }
        }
        return true
    }

    // A click without touch acts as a short press released after 80 ms.
    override fun performClick(): Boolean {
        if (!isEnabled || !isShown || !hasWindowFocus()) return false
        cancel(); if (!begin()) return false
        // After 80 ms pulseEnd runs cancel, which reports false.
        hold(); handler.postDelayed(pulseEnd, 80)
        super.performClick(); return true
    }

    override fun setEnabled(enabled: Boolean) { if (!enabled) cancel(); super.setEnabled(enabled) }
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        if (!hasWindowFocus) cancel(); super.onWindowFocusChanged(hasWindowFocus)
    }
    override fun onVisibilityChanged(changedView: android.view.View, visibility: Int) {
        if (visibility != VISIBLE) cancel(); super.onVisibilityChanged(changedView, visibility)
    }
    override fun onDetachedFromWindow() { cancel(); super.onDetachedFromWindow() }
}
