/*
 * Builds a periodic status line for a stream. received adds up bytes between samples. sample turns
 * the byte and decoded-frame changes since the last sample into FPS and Mbit/s, then starts a new
 * window. Timestamps are treated as milliseconds.
 */
package ru.braririo.screen

import java.util.Locale

class StreamMetrics(private val started: Long) {
    private var bytes = 0L
    private var previousFrames = 0L
    private var sampled = started

    fun received(size: Int) {
        bytes += size.coerceAtLeast(0).toLong()
    }

    fun sample(
        now: Long,
        decodedFrames: Long,
        width: Int,
        height: Int,
        audio: Boolean,
        queueMs: Int,
        resets: Int
    ): String {
        // The 1 ms floor avoids division by zero when two samples share a timestamp.
        val elapsed = (now - sampled).coerceAtLeast(1)
        // For example, 30 new frames over 500 ms gives 60.0 FPS; a falling frame counter shows 0.
        val frameRate = (decodedFrames - previousFrames).coerceAtLeast(0) * 1000.0 / elapsed
        // Bits per millisecond divided by 1000 gives Mbit/s, so 250000 bytes over 1000 ms shows
        // 2.00.
        val mbps = bytes * 8.0 / (elapsed * 1000.0)
        sampled = now
        previousFrames = decodedFrames
        bytes = 0
        // For example, 125000 ms becomes 125 s, shown as "02:05".
        val seconds = (now - started).coerceAtLeast(0) / 1000
        val time = String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
        val sound = if (audio) {
            "Звук · очередь ${queueMs.coerceAtLeast(0)} мс · сбросы $resets"
        } else "Без звука"
        return String.format(
            Locale.ROOT,
            "%d × %d · %.1f FPS · %.2f Мбит/с · %s · TLS\n%s",
            width,
            height,
            frameRate,
            mbps,
            time,
            sound
        )
    }
}
