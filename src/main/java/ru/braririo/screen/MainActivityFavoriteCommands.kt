/*
 * Forwards each JSON command to the activity's executeContentCommand and returns its JSON reply
 * unchanged.
 */
package ru.braririo.screen

import org.json.JSONObject

internal class MainActivityFavoriteCommands(
    private val receiver: MainActivity,
) : Function1<JSONObject, JSONObject> {
    override fun invoke(command: JSONObject): JSONObject = receiver.executeContentCommand(command)
}
