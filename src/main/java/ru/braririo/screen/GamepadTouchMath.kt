/*
 * Stateless conversions for a virtual gamepad. axes turns a stick offset into signed axes from
 * −127 to 127, and hat turns four direction flags into one of nine hat values.
 */
package ru.braririo.screen

import kotlin.math.hypot
import kotlin.math.roundToInt

object GamepadTouchMath {
    fun axes(x: Float, y: Float, sensitivity: Float = 1f, deadZone: Float = 0.12f): Pair<Int, Int> {
        // Any non-finite or out-of-range argument gives neutral instead of throwing.
        if (!(x.isFinite() && y.isFinite() && sensitivity.isFinite() && deadZone.isFinite())) return 0 to 0
        if (sensitivity !in 0.5f..2f) return 0 to 0
        if (deadZone !in 0f..0.4f) return 0 to 0
        val magnitude = hypot(x, y)
        // The zero check also covers deadZone 0 and prevents a division by zero below.
        if (magnitude <= deadZone || magnitude == 0f) return 0 to 0
        // The dead zone is cut out and the rest is stretched to 0..1. With deadZone 0.12, a
        // magnitude of 0.56 gives 0.44 / 0.88 = 0.5.
        val scaled = ((magnitude.coerceAtMost(1f) - deadZone) / (1f - deadZone) * sensitivity)
            .coerceIn(0f, 1f)
        val ux = x / magnitude
        val uy = y / magnitude
        return (ux * scaled * 127f).roundToInt().coerceIn(-127, 127) to
            (uy * scaled * 127f).roundToInt().coerceIn(-127, 127)
    }

    // Hat values: 0 = up, then clockwise in steps of 45 degrees, 8 = centered
    fun hat(up: Boolean, right: Boolean, down: Boolean, left: Boolean): Int {
        // Opposite flags cancel, so up and down together give dy = 0.
        val dx = (if (right) 1 else 0) - if (left) 1 else 0
        val dy = (if (down) 1 else 0) - if (up) 1 else 0
        // For example, up and right give dx=1 and dy=−1, which is 1; no net direction falls
        // through to 8.
        return when {
            dx == 0 && dy < 0 -> 0
            dx > 0 && dy < 0 -> 1
            dx > 0 && dy == 0 -> 2
            dx > 0 && dy > 0 -> 3
            dx == 0 && dy > 0 -> 4
            dx < 0 && dy > 0 -> 5
            dx < 0 && dy == 0 -> 6
            dx < 0 && dy < 0 -> 7
            else -> 8
        }
    }
}
