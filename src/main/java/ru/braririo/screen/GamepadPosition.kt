package ru.braririo.screen

/** A control's place on the gamepad as fractions 0..1 of the pad's width and height. */
data class GamepadPosition(val x: Float, val y: Float)
