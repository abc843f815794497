/*
 * Turns a stream of touch points into mouse-style reports. One finger moves the pointer once it
 * drifts past slop, two fingers drive the wheel, three fingers hold button 1 while dragging, and
 * quick taps become clicks. The caller calls begin first, then change for finger-count changes,
 * move for motion and hold to poll for a long press, and ends with finish or cancel. Invalid input
 * blocks the gesture until the next begin or cancel.
 */
package ru.braririo.screen

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * slop is how far a finger may drift from its origin before the gesture counts as moved, and
 * scrollPixels is the vertical centroid travel per wheel step; init checks both.
 */
class TouchpadGesture(
    private val slop: Float,
    private val scrollPixels: Float,
    private val report: (TouchpadReport) -> Unit
) {
    var active = false
        private set
    var blocked = false
        private set
    var x = 0f
        private set
    var y = 0f
        private set

    private var started = 0L
    /**
     * points holds the current fingers by id; origins is reset to them on each finger-count
     * change, and slop is measured from it.
     */
    private var points = emptyMap<Int, TouchpadPoint>()
    private var origins = emptyMap<Int, TouchpadPoint>()
    private var fractionX = 0.0
    private var fractionY = 0.0
    private var wheel = 0.0
    private var heldButtons = 0
    /**
     * cancel bumps this so that code running after a report call can tell whether the callback
     * cancelled or restarted the gesture.
     */
    private var generation = 0L
    private var maxCount = 0
    private var moved = false
    private var rightTap = false
    /**
     * Set when the count drops back to one or the gesture is blocked; it stops move from sending
     * anything and vetoes a later two-finger right tap.
     */
    private var tail = false

    init {
        require(slop.isFinite() && slop >= 0f && scrollPixels.isFinite() && scrollPixels > 0f)
    }

    val fingerCount: Int get() = points.size

    val held: Boolean get() = heldButtons != 0

    val holdEligible: Boolean
        get() = active && !blocked && points.size == 1 && maxCount == 1 && !moved && !held

    fun begin(point: TouchpadPoint, now: Long): Boolean {
        cancel()
        if (!valid(listOf(point))) return false
        active = true
        started = now
        maxCount = 1
        points = mapOf(point.id to point)
        origins = points
        center()
        return true
    }

    fun change(values: List<TouchpadPoint>, now: Long) {
        if (!active) return
        if (!valid(values)) return block()
        val next = values.associateBy { it.id }
        val prior = points.size
        val added = next.keys - points.keys
        val removed = points.keys - next.keys
        // Only a single finger may be added or removed per change.
        if (added.size != 1 && removed.size != 1 || added.isNotEmpty() && removed.isNotEmpty()) return block()
        if (movedFromOrigins(values)) {
            moved = true
            rightTap = false
        }
        // Any finger change releases a held button, sent as an empty report once state is updated.
        val cleanup = held
        heldButtons = 0
        val paired = tail
        points = next
        origins = next
        center()
        resetDelta()
        maxCount = max(maxCount, next.size)
        // More than three fingers, or leaving three, blocks the rest of the gesture.
        if (next.size > 3 || prior == 3 && next.size < 3) blocked = true
        if (blocked) {
            rightTap = false
            tail = true
        } else when (next.size) {
            1 -> tail = true
            2 -> {
                // For example, a second finger landing 200 ms after the first, with no drift, arms
                // a right tap that finish may turn into button 2.
                rightTap = prior == 1 && maxCount == 2 && !paired && !moved && !cleanup &&
                    now - started <= 350L
                tail = false
            }
            3 -> {
                rightTap = false
                tail = false
            }
        }
        val current = generation
        if (cleanup) report(TouchpadReport())
        if (current == generation && active && !blocked && next.size == 3) {
            heldButtons = 1
            report(TouchpadReport(buttons = 1))
        }
    }

    fun move(values: List<TouchpadPoint>, sensitivity: Float) {
        if (!active) return
        if (!valid(values) || values.map { it.id }.toSet() != points.keys) return block()
        val previousX = x
        val previousY = y
        if (movedFromOrigins(values)) {
            moved = true
            rightTap = false
        }
        points = values.associateBy { it.id }
        center()
        if (blocked || tail) return
        if (points.size == 2) {
            // Upward motion gives positive steps; with scrollPixels 20, a 50 px rise adds 2.5,
            // sends 2 and carries 0.5.
            wheel += (previousY.toDouble() - y) / scrollPixels
            val amount = wheel.toInt().coerceIn(-127, 127)
            // A total beyond 127 steps drops its remainder instead of carrying it.
            wheel = if (abs(wheel) > 127.0) 0.0 else wheel - amount
            if (amount != 0) report(TouchpadReport(wheel = amount))
            return
        }
        if (moved || held) {
            val factor = if (sensitivity.isFinite() && sensitivity > 0f) sensitivity.coerceIn(0.1f, 8f) else 1f
            fractionX += ((x.toDouble() - previousX) * factor).coerceIn(-127.0, 127.0)
            fractionY += ((y.toDouble() - previousY) * factor).coerceIn(-127.0, 127.0)
            // Rounding keeps the carry within half a pixel: 1.6 sends 2 and carries -0.4.
            val dx = fractionX.roundToInt().coerceIn(-127, 127)
            val dy = fractionY.roundToInt().coerceIn(-127, 127)
            fractionX = (fractionX - dx).coerceIn(-0.5, 0.5)
            fractionY = (fractionY - dy).coerceIn(-0.5, 0.5)
            if (dx != 0 || dy != 0) report(TouchpadReport(buttons = heldButtons, dx = dx, dy = dy))
        }
    }

    fun hold(now: Long) {
        if (holdEligible && now - started >= 500L) {
            heldButtons = 1
            report(TouchpadReport(buttons = 1))
        }
    }

    /**
     * Returns 1 for a short single-finger tap, 2 for a quick two-finger tap that ends on one
     * finger, else 0; a click is sent as a press and then a release.
     */
    fun finish(point: TouchpadPoint, now: Long): Int {
        if (!active) return 0
        if (!valid(listOf(point)) || points.size != 1 || !points.containsKey(point.id)) {
            cancel()
            return 0
        }
        if (movedFromOrigins(listOf(point))) {
            moved = true
            rightTap = false
        }
        val button = when {
            blocked || held || moved -> 0
            maxCount == 1 && now - started < 500L -> 1
            maxCount == 2 && rightTap && now - started <= 350L -> 2
            else -> 0
        }
        val current = generation
        if (button != 0) {
            heldButtons = button
            report(TouchpadReport(buttons = button))
            // If the press callback cancelled or restarted the gesture, this returns 0 without
            // sending its own release.
            if (current != generation || !active) return 0
            heldButtons = 0
            report(TouchpadReport())
        }
        cancel()
        return button
    }

    fun cancel() {
        val cleanup = held
        generation += 1
        active = false
        blocked = false
        heldButtons = 0
        points = emptyMap()
        origins = emptyMap()
        maxCount = 0
        moved = false
        rightTap = false
        tail = false
        resetDelta()
        if (cleanup) report(TouchpadReport())
    }

    /**
     * Accepts only a non-empty list with unique, non-negative ids and finite coordinates.
     */
    private fun valid(values: List<TouchpadPoint>): Boolean {
        if (values.isEmpty()) return false
        if (values.any { it.id < 0 || !it.x.isFinite() || !it.y.isFinite() }) return false
        return values.map { it.id }.distinct().size == values.size
    }

    private fun center() {
        if (points.isEmpty()) return
        x = (points.values.sumOf { it.x.toDouble() } / points.size).toFloat()
        y = (points.values.sumOf { it.y.toDouble() } / points.size).toFloat()
    }

    private fun movedFromOrigins(values: List<TouchpadPoint>): Boolean {
        if (values.isEmpty()) return false
        return values.any { point ->
            val origin = origins[point.id] ?: return@any false
            hypot(point.x.toDouble() - origin.x, point.y.toDouble() - origin.y) > slop
        }
    }

    private fun resetDelta() {
        fractionX = 0.0
        fractionY = 0.0
        wheel = 0.0
    }

    private fun block() {
        val cleanup = held
        blocked = true
        rightTap = false
        tail = true
        resetDelta()
        heldButtons = 0
        if (cleanup) report(TouchpadReport())
    }
}
