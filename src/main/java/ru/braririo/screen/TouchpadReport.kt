/*
 * Button state, pointer deltas and wheel steps that TouchpadGesture reports.
 */
package ru.braririo.screen

data class TouchpadReport(val buttons: Int = 0, val dx: Int = 0, val dy: Int = 0, val wheel: Int = 0)
