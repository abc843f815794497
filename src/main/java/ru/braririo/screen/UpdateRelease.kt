/*
 * One build's update entry as produced by UpdatePolicy.parse.
 */
package ru.braririo.screen

data class UpdateRelease(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val size: Long,
    val sha256: String,
    val url: String,
    val notes: String,
)
