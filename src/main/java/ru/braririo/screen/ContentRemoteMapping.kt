/*
 * Translates between library state and a remote-control format. snapshot reduces a state object to
 * bounded lists of media and playlists plus player fields, with titles cut to 160 characters.
 * command maps remote actions onto library commands and throws on anything else, and result keeps
 * only ok and a 256-character message.
 */
package ru.braririo.screen

import org.json.JSONArray
import org.json.JSONObject

object ContentRemoteMapping {
    fun snapshot(source: JSONObject): JSONObject {
        val items = JSONArray()
        val media = source.optJSONArray("media") ?: JSONArray()
        // At most the first 100 media are sent; a missing media array yields an empty list.
        repeat(minOf(media.length(), 100)) { index ->
            val item = media.getJSONObject(index)
            val prefix = if (item.getString("mime") in ContentWire.audioTypes) "♫ " else ""
            items.put(
                JSONObject()
                    .put("id", item.getString("id"))
                    .put("title", "$prefix${item.getString("name")}".take(160))
                    .put("kind", if (item.getString("mime").startsWith("image/")) "image" else "video"),
            )
        }
        val playlists = JSONArray()
        val sourcePlaylists = source.optJSONArray("playlists") ?: JSONArray()
        // Playlists are capped at the first 32.
        repeat(minOf(sourcePlaylists.length(), 32)) { index ->
            val item = sourcePlaylists.getJSONObject(index)
            playlists.put(JSONObject().put("id", item.getString("id")).put("title", item.getString("name").take(160)))
        }
        val player = source.optJSONObject("player") ?: JSONObject()
        return JSONObject()
            .put("items", items)
            .put("playlists", playlists)
            .put("currentId", player.optString("currentId").ifEmpty { null } ?: JSONObject.NULL)
            .put("playing", player.optBoolean("playing"))
            .put("message", player.optString("message").filterNot(Char::isISOControl).take(256))
            .put("positionMs", player.optLong("positionMs").coerceAtLeast(0))
            .put("durationMs", player.optLong("durationMs").coerceAtLeast(0))
    }

    /**
     * A missing action makes getString throw JSONException; select and playlist both become
     * play-from-start with the matching id key, and refresh becomes status.
     */
    fun command(source: JSONObject): JSONObject = when (val action = source.getString("action")) {
        "play", "pause", "stop", "next", "previous" -> JSONObject().put("action", action)
        // Only fixed 10-second steps are allowed
        "seek" -> source.getInt("seconds").also { require(it == -10 || it == 10) }
            .let { JSONObject().put("action", "seek").put("seconds", it) }
        "select" -> JSONObject().put("action", "play-from-start").put("mediaId", source.getString("id"))
        "playlist" -> JSONObject().put("action", "play-from-start").put("playlistId", source.getString("id"))
        "refresh" -> JSONObject().put("action", "status")
        else -> throw IllegalArgumentException("Unsupported content command")
    }

    /**
     * A missing ok reads as false.
     */
    fun result(source: JSONObject): JSONObject = JSONObject()
        .put("ok", source.optBoolean("ok"))
        .put("message", source.optString("message").take(256))
}
