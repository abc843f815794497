package ru.braririo.screen

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** The TV's favourite scenes, kept as one JSON file beside the library. */
class FavoriteScenes private constructor(context: Context) {
    private val file = File(context.filesDir, "favorite-scenes-v1.json")

    fun save(scene: JSONObject): JSONObject {
        val saved = JSONObject(scene.toString()).put("id", UUID.randomUUID().toString())
        write(list() + saved)
        return saved
    }

    fun list(): List<JSONObject> {
        if (!file.isFile) return emptyList()
        val scenes = JSONObject(file.readText()).getJSONArray("scenes")
        return (0 until scenes.length()).map(scenes::getJSONObject)
    }

    fun remove(id: String) = write(list().filter { it.getString("id") != id })

    private fun write(scenes: List<JSONObject>) = ContentLibrary.atomicWrite(file, JSONObject().put("scenes", JSONArray(scenes)))

    companion object {
        fun get(context: Context) = FavoriteScenes(context.applicationContext)

        // The player starts a scene from the beginning with its stored picture mode.
        fun command(item: JSONObject): JSONObject = JSONObject().put("action", "favorite-play")
            .put(if (item.getString("targetType") == "playlist") "playlistId" else "mediaId", item.getString("targetId"))
            .put("pictureMode", item.getString("pictureMode"))
            .put("startFromBeginning", true)
    }
}
