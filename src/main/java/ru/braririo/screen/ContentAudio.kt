/*
 * Sorts media into audio, image or video by MIME type, reads duration, title and artist from audio
 * files into a JSON object, and checks a playlist-music command before it is used.
 * ContentWire.audioTypes is the shared list consulted by both type and metadata.
 */
package ru.braririo.screen

import android.media.MediaMetadataRetriever
import org.json.JSONObject
import java.io.File

object ContentAudio {
  const val DEFAULT_MUSIC_VOLUME = 70

  /**
   * Audio types are checked first, and anything neither audio nor image/ falls through to video,
   * so text/plain yields video.
   */
  fun type(mime: String): String =
    if (ContentWire.audioTypes.contains(mime)) "audio" else if (mime.startsWith("image/")) "image" else "video"

  /**
   * Non-audio files and any failure while reading give an empty object, and values missing from
   * the file are left out.
   */
  fun metadata(file: File, mime: String): JSONObject =
    if (!ContentWire.audioTypes.contains(mime)) {
      JSONObject()
    } else {
      runCatching {
        MediaMetadataRetriever().run {
          try {
            setDataSource(file.path)
            JSONObject().apply {
              // A duration that is missing, zero or above Int.MAX_VALUE ms is not written.
              extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                ?.takeIf { it in 1L..Int.MAX_VALUE }?.let { put("durationMs", it) }
              listOf(
                MediaMetadataRetriever.METADATA_KEY_TITLE to "title",
                MediaMetadataRetriever.METADATA_KEY_ARTIST to "artist",
              ).forEach { (key, field) ->
                val value = extractMetadata(key).orEmpty().filter { !it.isISOControl() }.trim().take(96)
                if (value.isNotEmpty()) put(field, value)
              }
            }
          } finally {
            release()
          }
        }
      }.getOrDefault(JSONObject())
    }

  fun backgroundAllowed(mode: String, playing: Boolean, awaitingResume: Boolean, failed: Boolean) =
    mode == "photo" && playing && !awaitingResume && !failed

  /**
   * Other actions pass through unchanged, while a playlist-music command must have exactly these
   * four keys and is rebuilt from the checked values.
   */
  fun validateMusicCommand(input: JSONObject): JSONObject {
    if (input.optString("action") != "playlist-music") return input
    if (input.keys().asSequence().toSet() != setOf("action", "playlistId", "musicMediaId", "musicVolume")) {
      throw IllegalArgumentException("Неверные параметры музыки")
    }
    require(input.opt("action") is String)
    require(input.opt("playlistId") is String)
    require(input.opt("musicMediaId") is String)
    val playlistId = input.getString("playlistId").also { ContentLibrary.validId(it) }
    // An empty music id is kept without validation, unlike the playlist id.
    val musicId = input.getString("musicMediaId").also { if (it.isNotEmpty()) ContentLibrary.validId(it) }
    return JSONObject()
      .put("action", "playlist-music")
      .put("playlistId", playlistId)
      .put("musicMediaId", musicId)
      .put("musicVolume", volume(input.get("musicVolume")))
  }

  /**
   * Only Int or Long values in 0..100 pass, so 50.0 or 101 throws.
   */
  fun volume(value: Any) =
    if ((value !is Int && value !is Long) || value.toLong() !in 0..100L) {
      throw IllegalArgumentException("Громкость музыки: от 0 до 100")
    } else value.toInt()
}
