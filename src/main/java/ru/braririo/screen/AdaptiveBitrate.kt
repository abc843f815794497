/*
 * Adjusts a video bitrate from periodic samples of send backlog and write time. It cuts the rate
 * by 30% on congestion, at most once every 2 s, and raises it by 250,000 after 8 s of steady
 * health.
 */
package ru.braririo.screen

class AdaptiveBitrate(private val maximum: Int = 4_000_000) {
    var bitrate = minOf(2_500_000, maximum); private set
    private var changedAt = 0L
    private var healthySince = -1L

    fun sample(now: Long, backlogMs: Long, writeMs: Long): Int {
        require(now >= 0 && backlogMs >= 0 && writeMs >= 0)
        if (backlogMs > 700 || writeMs > 180) {
            healthySince = -1
            if (now - changedAt >= 2_000) {
                // For example, 2,500,000 falls to 1,750,000 and then to 1,225,000, and it never
                // goes below 800,000.
                bitrate = (bitrate * 0.7).toInt().coerceAtLeast(800_000)
                changedAt = now
            }
        } else if (backlogMs < 250 && writeMs < 60) {
            if (healthySince < 0) healthySince = now
            if (now - healthySince >= 8_000 && now - changedAt >= 8_000) {
                bitrate = minOf(maximum, bitrate + 250_000)
                changedAt = now
                healthySince = now
            }
        } else healthySince = -1
        return bitrate
    }
}
