package ru.braririo.screen

import java.io.ByteArrayInputStream
import java.io.DataInputStream

/**
 * Big-endian ink format: int version 1, int stroke count, then per stroke int colour, float width,
 * int point count and per point float x, y, pressure.
 */
object InkCodec {
    private const val VERSION = 1

    fun decode(bytes: ByteArray): List<InkDocument.Stroke> = DataInputStream(ByteArrayInputStream(bytes)).use { input ->
        require(input.readInt() == VERSION)
        val strokes = input.readInt()
        require(strokes in 0..bytes.size / 12)
        List(strokes) {
            val color = input.readInt()
            val width = input.readFloat()
            require(width.isFinite() && width > 0f && width <= 200f)
            val count = input.readInt()
            require(count in 1..input.available() / 12)
            InkDocument.Stroke(color, width, List(count) {
                val point = InkDocument.Point(input.readFloat(), input.readFloat(), input.readFloat())
                require(point.x in 0f..1920f && point.y in 0f..1080f && point.pressure in 0f..1f)
                point
            })
        }.also { require(input.available() == 0) }
    }
}
