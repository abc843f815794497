package ru.braririo.screen

import android.content.Context
import org.json.JSONObject

class FavoriteScenes private constructor(context: Context) {
    fun save(scene: JSONObject): JSONObject = scene
    fun list(): List<JSONObject> = emptyList()
    fun remove(id: String) {}

    companion object {
        fun get(context: Context) = FavoriteScenes(context.applicationContext)
        fun command(item: JSONObject): JSONObject = JSONObject()
    }
}
