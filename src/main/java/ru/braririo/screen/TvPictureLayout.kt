/*
 * Computes the size of a source picture scaled uniformly into a viewport. FIT keeps the whole
 * picture inside the viewport, and FILL makes it cover every edge. It returns null when any
 * dimension is not positive or when the scaled size would not fit in an Int.
 */
package ru.braririo.screen

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object TvPictureLayout {
    data class Size(
        val width: Int,
        val height: Int,
    )

    fun size(
        sourceWidth: Int,
        sourceHeight: Int,
        viewportWidth: Int,
        viewportHeight: Int,
        mode: TvPictureMode,
    ): Size? {
        if (sourceWidth <= 0 || sourceHeight <= 0 || viewportWidth <= 0 || viewportHeight <= 0) {
            return null
        }
        val widthScale = viewportWidth / sourceWidth.toDouble()
        val heightScale = viewportHeight / sourceHeight.toDouble()
        /**
         * For example, a 1920x1080 source in a 1280x1024 viewport gives scales of 0.667 and 0.948.
         * FIT uses 0.667 and yields 1280x720. FILL uses 0.948, which gives 1820.4x1024 and then
         * rounds to 1821x1024.
         */
        val scale = when (mode) {
            TvPictureMode.FIT -> min(widthScale, heightScale)
            TvPictureMode.FILL -> max(widthScale, heightScale)
        }
        val unclampedWidth = sourceWidth * scale
        val unclampedHeight = sourceHeight * scale
        if (unclampedWidth > Int.MAX_VALUE || unclampedHeight > Int.MAX_VALUE) {
            return null
        }
        val exactWidth = kotlin.math.ceil(unclampedWidth).toInt()
        val exactHeight = kotlin.math.ceil(unclampedHeight).toInt()
        return when (mode) {
            // Flooring keeps FIT inside the viewport after rounding. The clamp also keeps each
            // side at least 1 pixel.
            TvPictureMode.FIT -> Size(
                width = floor(unclampedWidth).toInt().coerceIn(1, viewportWidth),
                height = floor(unclampedHeight).toInt().coerceIn(1, viewportHeight),
            )
            // Fill must cover every edge even with coordinate rounding.
            TvPictureMode.FILL -> Size(
                width = exactWidth.coerceAtLeast(viewportWidth),
                height = exactHeight.coerceAtLeast(viewportHeight),
            )
        }
    }
}
