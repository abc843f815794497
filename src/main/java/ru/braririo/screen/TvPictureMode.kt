/*
 * Two scaling choices for TvPictureLayout.size: fit inside the viewport, or fill it completely.
 */
package ru.braririo.screen

enum class TvPictureMode {
    FIT,
    FILL,
}
