/*
 * Holds one content schedule entry (playlist, weekdays, minute range, picture mode and last run
 * record) and turns it into a JSONObject that uses the same field names.
 */
package ru.braririo.screen

import org.json.JSONArray
import org.json.JSONObject

data class ContentSchedule(
    val id: String,
    val name: String,
    val playlistId: String,
    val days: Set<Int>,
    val startMinutes: Int,
    val endMinutes: Int,
    val enabled: Boolean,
    val pictureMode: String,
    val lastOccurrence: String = "",
    val lastResult: String = "",
    val lastAt: Long = 0
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("playlistId", playlistId)
        .put("days", JSONArray(days.sorted()))
        .put("startMinutes", startMinutes)
        .put("endMinutes", endMinutes)
        .put("enabled", enabled)
        .put("pictureMode", pictureMode)
        .put("lastOccurrence", lastOccurrence)
        .put("lastResult", lastResult)
        .put("lastAt", lastAt)
}
