/*
 * Exposes the activity's diagnosticSnapshot as a no-argument function that returns that JSON
 * object.
 */
package ru.braririo.screen

import org.json.JSONObject

internal class MainActivityServerSnapshot(
    private val receiver: MainActivity,
) : Function0<JSONObject> {
    override fun invoke(): JSONObject = receiver.diagnosticSnapshot()
}
