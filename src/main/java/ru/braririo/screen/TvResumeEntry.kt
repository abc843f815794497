/*
 * Holds one checked resume point. `from` combines a saved record with its media JSON and returns
 * null unless every check passes, `time` formats the position, and `command` builds the
 * resume-play request.
 */
package ru.braririo.screen

import org.json.JSONObject

data class TvResumeEntry(val mediaId: String, val playlistId: String, val name: String, val positionMs: Long) {
    val time: String
        get() {
            // Seconds are truncated: 3_725_000 ms gives "1:02:05" and 65_000 ms gives "1:05".
            val seconds = positionMs / 1_000
            return if (seconds >= 3_600) {
                "%d:%02d:%02d".format(seconds / 3_600, seconds / 60 % 60, seconds % 60)
            } else {
                "%d:%02d".format(seconds / 60, seconds % 60)
            }
        }

    fun command(): JSONObject =
        JSONObject().put("action", "resume-play").put("mediaId", mediaId).put("playlistId", playlistId)

    fun sameVideo(other: TvResumeEntry): Boolean =
        mediaId == other.mediaId && playlistId == other.playlistId

    companion object {
        fun from(saved: JSONObject, media: JSONObject?, fileAvailable: Boolean): TvResumeEntry? {
            if (!saved.optBoolean("available") || media == null || !fileAvailable) return null
            val savedId = saved.optString("mediaId")
            // A missing position defaults to -1, so it fails the 1..Int.MAX_VALUE range below, as
            // zero does.
            val position = saved.optLong("positionMs", -1L)
            if (savedId.isEmpty() || media.optString("id") != savedId ||
                !media.optString("mime").startsWith("video/") ||
                position !in 1L..Int.MAX_VALUE
            ) return null
            // A name that is blank after trimming rejects the entry.
            val title = media.optString("name").trim().ifEmpty { return null }
            return TvResumeEntry(savedId, saved.optString("playlistId"), title, position)
        }
    }
}
