package ru.braririo.screen

import kotlin.ranges.coerceIn

/** Gamepad state: stick axes, pressed button bits and hat direction. */
data class GamepadState(
    val leftX: Int = 0,
    val leftY: Int = 0,
    val rightX: Int = 0,
    val rightY: Int = 0,
    val buttons: Int = 0,
    val hat: Int = 8,
) {
    init {
        // 0x7fdb is the mask of all known button bits.
        require(buttons and GamepadButtons.ALL.inv() == 0) { "Unknown gamepad button" }
        require(hat in 0..8) {
            "Hat must be a direction (0..7) or released (8)"
        }
    }

    // Triggers are digital: full value while their button bit is set.
    val leftTrigger: Int get() = if (buttons and GamepadButtons.L2 != 0) 255 else 0
    val rightTrigger: Int get() = if (buttons and GamepadButtons.R2 != 0) 255 else 0

    fun withButton(button: Int, pressed: Boolean): GamepadState {
        // The button must be exactly one known bit: nonzero, a power of two, inside the mask.
        require(button != 0 && button and button - 1 == 0 && button and GamepadButtons.ALL.inv() == 0)
        return copy(buttons = if (pressed) buttons or button else buttons and button.inv())
    }

    /**
     * Clamps each axis to -127..127, e.g. 200 becomes 127 and -300 becomes -127.
     */
    fun normalized(): GamepadState = copy(
        leftX = leftX.coerceIn(-127, 127),
        leftY = leftY.coerceIn(-127, 127),
        rightX = rightX.coerceIn(-127, 127),
        rightY = rightY.coerceIn(-127, 127),
    )

    companion object {
        val NEUTRAL = GamepadState()
        // Same instance as NEUTRAL: zero axes, no buttons, hat released (8).
        val ZERO = NEUTRAL
    }
}
