package ru.braririo.screen

/** A drawing sent to the TV: strokes of points on the 1920×1080 canvas. */
object InkDocument {
    data class Point(val x: Float, val y: Float, val pressure: Float)
    data class Stroke(val color: Int, val width: Float, val points: List<Point>)
}
