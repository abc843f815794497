/*
 * Checks client commands for five library actions and rebuilds each as a new JSONObject holding
 * only verified fields, while any other action is returned as the same object untouched. validate
 * picks the branch by action, and keys() first demands the exact key set. Then validId and
 * validSelection check identifiers through ContentLibrary.validId and copy them into the clean
 * result. A failed check throws IllegalArgumentException from require, many with a user-facing
 * message.
 */
package ru.braririo.screen

import org.json.JSONArray
import org.json.JSONObject

object ContentCommands {
    private val actions = setOf(
        "playlist-append", "favorite-play", "media-bulk-folder",
        "media-trash", "media-restore",
    )

    fun validate(input: JSONObject): JSONObject {
        val action = input.optString("action")
        if (action !in actions) return input
        // optString would turn a non-string value into text, so this also demands that action is
        // stored as an actual string.
        require(input.opt("action") is String)
        val clean = JSONObject().put("action", action)
        when (action) {
            "playlist-append" -> {
                keys(input, "action", "playlistId", "mediaIds", "seconds")
                validSelection(input, clean)
                val seconds = input.get("seconds")
                // Only whole numbers pass: 30 is accepted, while 1, 3601 or a fractional value
                // such as 2.5 fail.
                require((seconds is Int || seconds is Long) && seconds.toLong() in 2L..3600L) {
                    "Длительность фото: от 2 до 3600 секунд"
                }
                clean.put("playlistId", validId(input, "playlistId"))
                // toInt cannot overflow here because the range check above caps the value at 3600.
                clean.put("seconds", seconds.toInt())
            }

            "favorite-play" -> {
                // Exactly one target is allowed, so both keys or neither fail.
                require(input.has("mediaId") xor input.has("playlistId")) {
                    "Выберите файл или плейлист"
                }
                val key = if (input.has("mediaId")) "mediaId" else "playlistId"
                keys(input, "action", key, "pictureMode", "startFromBeginning")
                val mode = input.get("pictureMode")
                require(mode is String && mode in setOf("fit", "fill")) {
                    "Выберите показ целиком или заполнение экрана"
                }
                // The flag must be the boolean true: false or the string "true" are rejected, and
                // clean always records true.
                require(input.opt("startFromBeginning") is Boolean && input.opt("startFromBeginning") == true) {
                    "Сценарий запускается с начала"
                }
                clean.put(key, validId(input, key)).put("pictureMode", mode).put("startFromBeginning", true)
            }

            "media-bulk-folder" -> {
                keys(input, "action", "mediaIds", "folder")
                validSelection(input, clean)
                val folder = input.get("folder")
                require(folder is String)
                // The folder is stored as ContentLibrary.cleanFolder returns it, not as sent.
                clean.put("folder", ContentLibrary.cleanFolder(folder))
            }

            "media-trash" -> {
                keys(input, "action", "mediaIds")
                validSelection(input, clean)
            }

            "media-restore" -> {
                keys(input, "action", "undoToken")
                clean.put("undoToken", validId(input, "undoToken"))
            }
        }
        return clean
    }

    // The command must carry exactly these keys, no more and no fewer
    private fun keys(json: JSONObject, vararg allowed: String) {
        // Every branch calls this before reading fields, so later get calls find their keys; for
        // example an extra folder key on media-trash fails here.
        require(json.keys().asSequence().toSet() == allowed.toSet()) { "Неверные параметры команды" }
    }

    /**
     * Returns the string unchanged after ContentLibrary.validId has seen it; non-strings are
     * rejected first.
     */
    private fun validId(json: JSONObject, key: String): String {
        val value = json.get(key)
        require(value is String)
        ContentLibrary.validId(value)
        return value
    }

    /**
     * Requires 1 to 64 string ids, each passed to ContentLibrary.validId, with no repeats, and
     * writes them to target as a fresh array; ["a","a"] fails the duplicate check and an empty
     * array fails the size check.
     */
    private fun validSelection(source: JSONObject, target: JSONObject) {
        val array = source.getJSONArray("mediaIds")
        require(array.length() in 1..64) { "Выберите от 1 до 64 файлов" }
        val ids = (0 until array.length()).map {
            val item = array.get(it)
            require(item is String)
            ContentLibrary.validId(item)
            item
        }
        require(ids.distinct().size == ids.size) { "Файл выбран несколько раз" }
        target.put("mediaIds", JSONArray(ids))
    }
}
