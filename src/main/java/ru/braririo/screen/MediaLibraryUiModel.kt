/*
 * Turns a JSON array of file objects into a filtered, sorted list of files and a sorted list of
 * distinct folders, and formats or clamps playback times in milliseconds; the object holds no
 * state beyond its page size.
 */
package ru.braririo.screen

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object MediaLibraryUiModel {
    const val PAGE_SIZE = 20
    // sort: 1 = newest first, 2 = largest first, otherwise by name then id
    @Throws(JSONException::class)
    fun files(array: JSONArray, query: String, folder: String?, sort: Int): List<JSONObject> {
        // An empty or all-space query matches every entry; otherwise matching ignores case on name
        // or folder, so "mov" matches the folder "Movies".
        val needle = query.trim().lowercase()
        return (0 until array.length()).map { array.getJSONObject(it) }
            .filter { folder == null || it.optString("folder") == folder }
            .filter { needle.isEmpty() || it.optString("name").lowercase().contains(needle) ||
                it.optString("folder").lowercase().contains(needle) }
            .let { list -> when (sort) {
                1 -> list.sortedByDescending { it.optLong("createdAt") }
                2 -> list.sortedByDescending { it.optLong("size") }
                else -> list.sortedWith(compareBy<JSONObject> { it.optString("name").lowercase() }.thenBy { it.optString("id") })
            } }
    }

    @Throws(JSONException::class)
    fun folders(array: JSONArray): List<String> =
        (0 until array.length()).map { array.getJSONObject(it).optString("folder") }.distinct().sorted()

    fun time(milliseconds: Long): String {
        val seconds = milliseconds.coerceAtLeast(0) / 1000
        // For 3725000 ms, 3725 s gives "1:02:05"; for 65000 ms it gives "1:05"; a negative input
        // shows "0:00".
        return if (seconds >= 3600) "%d:%02d:%02d".format(Locale.ROOT, seconds / 3600, seconds / 60 % 60, seconds % 60)
        else "%d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60)
    }

    /**
     * Clamps into 0..duration, and a negative duration counts as 0, so seek(500, -1) returns 0.
     */
    fun seek(positionMs: Long, durationMs: Long) = positionMs.coerceIn(0, durationMs.coerceAtLeast(0))
}
