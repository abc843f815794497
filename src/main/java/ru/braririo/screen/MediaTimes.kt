package ru.braririo.screen

/** Переводит время захвата в отметки от начала сессии (origin). */
class MediaTimes(private val originUs: Long) {
    private var audioEndUs = 0L

    fun video(captureUs: Long): Long = (captureUs - originUs).coerceAtLeast(0)

    /** Отметка звукового блока при 48 кГц; блок не начинается раньше конца предыдущего. */
    fun audio(firstFrame: Long, countFrames: Int, nowUs: Long, stampFrames: Long?, stampUs: Long?): Long {
        require(firstFrame >= 0 && countFrames > 0)
        val start = (if (stampFrames != null && stampUs != null) {
            // Frames convert to microseconds at 48 kHz: 480 frames after the stamp add 10_000 µs.
            stampUs + ((firstFrame - stampFrames) * 1_000_000L / Wire.RATE)
        } else {
            nowUs - countFrames * 1_000_000L / Wire.RATE // без отметки отсчитываем назад от текущего момента
        }) - originUs
        // The start is clamped to zero and to the previous block's end, so audio stamps never
        // overlap or go backwards.
        val value = maxOf(audioEndUs, start.coerceAtLeast(0))
        audioEndUs = value + countFrames * 1_000_000L / Wire.RATE
        return value
    }
}
