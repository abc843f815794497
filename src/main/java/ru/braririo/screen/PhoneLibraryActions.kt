/*
 * Checks a phone-side selection of media ids against a library JSON snapshot and builds the
 * request objects for bulk actions. folder, trash and append all go through ids. A bad selection
 * therefore throws IllegalArgumentException, and no request object is produced.
 */
package ru.braririo.screen

import org.json.JSONArray
import org.json.JSONObject

object PhoneLibraryActions {
    fun ids(library: JSONObject, selected: Collection<String>): List<String> {
        // An empty selection, one larger than ContentLibrary.MAX_FILES, or any duplicate id fails
        // here before the library is read.
        require(selected.size in 1..ContentLibrary.MAX_FILES && selected.distinct().size == selected.size) {
            "Выберите от 1 до 64 файлов"
        }
        val media = library.getJSONArray("media")
        // getJSONArray and getString throw JSONException if the snapshot lacks "media" or an entry
        // lacks "id".
        val known = (0 until media.length()).map { media.getJSONObject(it).getString("id") }.toSet()
        // Keeps the caller's order. Each id must be 1–80 letters, digits, underscores or hyphens
        // and exist in the snapshot.
        return selected.map { id ->
            require(id.matches(Regex("[A-Za-z0-9_-]{1,80}")) && id in known) {
                "Выбранный файл отсутствует. Обновите библиотеку."
            }
            id
        }
    }

    fun folder(library: JSONObject, selected: Collection<String>, folder: String): JSONObject =
        JSONObject()
            .put("action", "media-bulk-folder")
            .put("mediaIds", JSONArray(ids(library, selected)))
            .put("folder", ContentLibrary.cleanFolder(folder))

    fun trash(library: JSONObject, selected: Collection<String>): JSONObject =
        JSONObject()
            .put("action", "media-trash")
            .put("mediaIds", JSONArray(ids(library, selected)))

    fun append(
        library: JSONObject,
        selected: Collection<String>,
        playlistId: String
    ): JSONObject {
        // The playlist is looked up before ids runs, so a vanished playlist is reported ahead of
        // any selection error.
        val playlists = library.getJSONArray("playlists")
        val exists = (0 until playlists.length()).any {
            playlists.getJSONObject(it).getString("id") == playlistId
        }
        require(exists) { "Плейлист больше недоступен" }
        return JSONObject()
            .put("action", "playlist-append")
            .put("playlistId", playlistId)
            .put("mediaIds", JSONArray(ids(library, selected)))
            .put("seconds", 10)
    }
}
