/*
 * One finger's id and position, as read by TouchpadGesture.
 */
package ru.braririo.screen

data class TouchpadPoint(val id: Int, val x: Float, val y: Float)
