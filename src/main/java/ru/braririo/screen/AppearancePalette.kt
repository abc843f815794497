/*
 * Holds the ten colour ints of one theme, which colors() fills by position from hex strings.
 */
package ru.braririo.screen

data class AppearancePalette(
    val page: Int,
    val surface: Int,
    val ink: Int,
    val muted: Int,
    val accent: Int,
    val line: Int,
    val selected: Int,
    val primary: Int,
    val primaryInk: Int,
    val focus: Int
)
