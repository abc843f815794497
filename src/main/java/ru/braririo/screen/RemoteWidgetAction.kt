/*
 * Turns a widget action and a player snapshot into a JSON command, throwing
 * IllegalArgumentException when the action is unknown, nothing is current, playback awaits resume,
 * or next has no playlist.
 */
package ru.braririo.screen

import org.json.JSONObject

object RemoteWidgetAction {
    fun command(action: String, player: JSONObject): JSONObject {
        require(action in setOf("toggle", "next")) { "Неизвестное действие виджета" }
        val currentId = player.optString("currentId")
        require(currentId.isNotEmpty() && !player.optBoolean("awaitingResume")) {
            "Откройте плеер и выберите материал на ТВ"
        }
        if (action == "next") {
            require(player.optString("playlistId").isNotEmpty()) { "Следующий файл доступен при показе плейлиста" }
        }
        // A toggle becomes pause while playing and play otherwise.
        return JSONObject().put("action", when (action) {
            "next" -> "next"
            else -> if (player.optBoolean("playing")) "pause" else "play"
        })
    }
}
