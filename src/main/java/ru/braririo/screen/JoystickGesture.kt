/*
 * Tracks a single pointer across a circular joystick and turns normalized positions into direction
 * events, with repeat timing and an OK tap. begin claims the pointer. move reports only changes of
 * direction. repeat is polled while a direction is held. finish returns OK only if the touch began
 * in the center, never left it, and ended there. Any rejected input clears all state through
 * cancel.
 */
package ru.braririo.screen

internal class JoystickGesture {
    var direction: JoystickDirection? = null
        private set
    var repeatAt: Long? = null
        private set
    var pointer: Int = -1
        private set
    private var confirm = false
    // Maps normalized coordinates to a direction: center zone is OK, outside the rim is nothing.
    private fun region(x: Float, y: Float): JoystickDirection? {
        // With the rim at 1.08, the point (0.9, 0.6) gives 0.81 + 0.36 = 1.17, which is above
        // 1.1664, so it maps to null.
        if (!x.isFinite() || !y.isFinite() || x * x + y * y > 1.08f * 1.08f) return null
        if (x * x + y * y <= .34f * .34f) return JoystickDirection.OK
        // Exact diagonals count as horizontal.
        if (kotlin.math.abs(x) >= kotlin.math.abs(y)) return if (x < 0) JoystickDirection.LEFT else JoystickDirection.RIGHT
        return if (y < 0) JoystickDirection.UP else JoystickDirection.DOWN
    }
    fun begin(id: Int, x: Float, y: Float, now: Long): JoystickDirection? {
        // A second begin while a pointer is already held resets everything and returns null.
        if (pointer >= 0 || id < 0) { cancel(); return null }
        val next = region(x, y) ?: return null
        pointer = id
        confirm = next == JoystickDirection.OK
        direction = if (next == JoystickDirection.OK) null else next
        // The first repeat comes 350 ms after entering a direction. The center sets no repeat.
        repeatAt = direction?.let { now + 350 }
        return direction
    }
    fun move(id: Int, x: Float, y: Float, now: Long): JoystickDirection? {
        if (id != pointer || pointer < 0) { cancel(); return null }
        val next = region(x, y)
        if (next == null) { cancel(); return null }
        // Once the pointer leaves the center, OK can no longer be confirmed, even if it comes
        // back.
        if (next != JoystickDirection.OK) confirm = false
        val emitted = if (next == JoystickDirection.OK) null else next
        // Going back to the center after a direction clears it but emits nothing.
        if (emitted == direction) return null
        direction = emitted; repeatAt = emitted?.let { now + 350 }; return emitted
    }
    fun repeat(now: Long): JoystickDirection? {
        // When repeatAt is null the comparison yields null, not false, so nothing repeats. After
        // the first repeat, later ones come every 120 ms.
        if (pointer < 0 || repeatAt?.let { now < it } != false) return null
        repeatAt = now + 120
        return direction
    }
    fun finish(id: Int, x: Float, y: Float): JoystickDirection? {
        val result = if (id == pointer && pointer >= 0 && confirm && region(x, y) == JoystickDirection.OK) JoystickDirection.OK else null
        cancel(); return result
    }
    fun cancel() { pointer = -1; direction = null; repeatAt = null; confirm = false }
}
