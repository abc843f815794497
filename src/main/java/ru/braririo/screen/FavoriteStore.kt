/*
 * Keeps up to MAX_SCENES favorite scenes as one JSON array string under a single key in private
 * shared preferences. list decodes that string on every call. save and remove each read the
 * current list, change it in memory and write the whole array back with a synchronous commit.
 * Every scene goes through validate both when it is encoded and when it is decoded.
 */
package ru.braririo.screen

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

class FavoriteStore(context: Context) {
    /**
     * The application context is used, so the store holds no reference to the Context it was built
     * from.
     */
    private val settings = context.applicationContext.getSharedPreferences(
        "favorite-scenes-v1",
        Context.MODE_PRIVATE
    )

    /**
     * A missing key falls back to "[]", an empty list; corrupt stored data also gives an empty
     * list, which the next save or remove then overwrites.
     */
    fun list(): List<FavoriteScene> =
        decode(settings.getString("scenes", "[]") ?: "[]")

    fun save(
        deviceId: String,
        kind: String,
        targetId: String,
        name: String,
        pictureMode: String
    ): FavoriteScene {
        val scenes = list().toMutableList()
        // A scene is matched by deviceId, kind and targetId. Saving the same target again replaces
        // that entry and keeps its id, so a rename or picture-mode change adds no duplicate.
        val index = scenes.indexOfFirst {
            it.deviceId == deviceId && it.kind == kind && it.targetId == targetId
        }
        val scene = FavoriteScene(
            id = if (index >= 0) scenes[index].id else UUID.randomUUID().toString(),
            deviceId = deviceId,
            kind = kind,
            targetId = targetId,
            name = name.trim(),
            pictureMode = pictureMode
        )
        // Validation runs on the trimmed name, so a name of only spaces throws
        // IllegalArgumentException before anything is written.
        validate(scene)
        // The cap applies only to new entries. With 20 stored, replacing an existing scene still
        // succeeds, while a 21st new one throws IllegalStateException.
        if (index < 0 && scenes.size >= MAX_SCENES) {
            error("В избранном уже 20 действий. Уберите ненужное.")
        }
        if (index >= 0) scenes[index] = scene else scenes += scene
        // commit writes synchronously and returns false on failure; check turns that into
        // IllegalStateException, so a scene is returned only once it has been stored.
        check(settings.edit().putString("scenes", encode(scenes)).commit()) {
            "Не удалось сохранить избранное"
        }
        return scene
    }

    /**
     * An unknown id leaves the list unchanged, but it is still rewritten.
     */
    fun remove(id: String) {
        check(
            settings.edit()
                .putString("scenes", encode(list().filterNot { it.id == id }))
                .commit()
        ) { "Не удалось изменить избранное" }
    }

    companion object {
        const val MAX_SCENES = 20
        private val keys = setOf("id", "deviceId", "kind", "targetId", "name", "pictureMode")

        fun validate(scene: FavoriteScene) {
            // UUIDs made by save fit the id pattern. deviceId must be exactly 64 uppercase hex
            // characters.
            require(scene.id.matches(Regex("[A-Za-z0-9_-]{1,80}")))
            require(scene.deviceId.matches(Regex("[0-9A-F]{64}")))
            require(scene.targetId.matches(Regex("[A-Za-z0-9_-]{1,80}")))
            require(scene.kind in setOf("media", "playlist"))
            require(scene.pictureMode in setOf("fit", "fill"))
            require(scene.name.isNotBlank() && scene.name.length <= 96 && scene.name.none { it.isISOControl() })
        }

        fun encode(scenes: List<FavoriteScene>): String {
            // More than 20 scenes or a repeated id throws before any JSON is built, and validate
            // runs on each scene, so invalid data is never encoded.
            require(scenes.size <= MAX_SCENES && scenes.map { it.id }.distinct().size == scenes.size)
            return JSONArray(
                scenes.map { scene ->
                    validate(scene)
                    JSONObject()
                        .put("id", scene.id)
                        .put("deviceId", scene.deviceId)
                        .put("kind", scene.kind)
                        .put("targetId", scene.targetId)
                        .put("name", scene.name)
                        .put("pictureMode", scene.pictureMode)
                }
            ).toString()
        }

        // Any malformed stored data yields an empty list.
        fun decode(raw: String): List<FavoriteScene> =
            runCatching {
                // The UTF-8 byte size is checked before parsing, so oversized text is never
                // parsed.
                require(raw.toByteArray(Charsets.UTF_8).size <= 32_000)
                val array = JSONArray(raw)
                require(array.length() <= MAX_SCENES)
                // A repeated id anywhere rejects the whole array, not only the later entry.
                List(array.length()) { index ->
                    val entry = array.getJSONObject(index)
                    // Each object must have exactly these six keys; an extra or missing key
                    // rejects the stored data.
                    require(entry.keys().asSequence().toSet() == keys)
                    FavoriteScene(
                        entry.getString("id"),
                        entry.getString("deviceId"),
                        entry.getString("kind"),
                        entry.getString("targetId"),
                        entry.getString("name"),
                        entry.getString("pictureMode")
                    ).also(::validate)
                }.also { require(it.map { scene -> scene.id }.distinct().size == it.size) }
            }.getOrDefault(emptyList())
    }
}
