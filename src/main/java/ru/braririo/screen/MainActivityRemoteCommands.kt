/*
 * Forwards each JSON command to the activity's executeContentCommand and returns whatever JSON
 * reply it gives.
 */
package ru.braririo.screen

import org.json.JSONObject

internal class MainActivityRemoteCommands(
    private val receiver: MainActivity,
) : Function1<JSONObject, JSONObject> {
    override fun invoke(command: JSONObject): JSONObject = receiver.executeContentCommand(command)
}
