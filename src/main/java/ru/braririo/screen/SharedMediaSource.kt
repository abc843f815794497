/*
 * One file picked for import; a default size of -1 passes the declared-size check.
 */
package ru.braririo.screen

data class SharedMediaSource(
    val uri: String,
    val name: String,
    val mime: String,
    val size: Long = -1
)
