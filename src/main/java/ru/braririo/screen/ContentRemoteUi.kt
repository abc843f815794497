/*
 * Holds the remote control's entry points: show and close do nothing as written, and isRunning
 * always returns false.
 */
package ru.braririo.screen

import android.app.Activity

import org.json.JSONObject

class ContentRemoteUi(
    activity: Activity,
    snapshot: () -> JSONObject,
    execute: (JSONObject) -> JSONObject,
) {
    fun show() = Unit

    fun isRunning(): Boolean = false

    fun close() = Unit
}
