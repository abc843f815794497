/*
 * Wraps the activity as a function that passes each JSON command to executeContentCommand and
 * returns its reply.
 */
package ru.braririo.screen

import org.json.JSONObject

internal class MainActivityScheduleCommands(
    private val receiver: MainActivity,
) : Function1<JSONObject, JSONObject> {
    override fun invoke(command: JSONObject): JSONObject = receiver.executeContentCommand(command)
}
