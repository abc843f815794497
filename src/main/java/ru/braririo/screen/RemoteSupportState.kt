/*
 * Reports a fixed support snapshot with both TV capabilities unknown and a prompt to connect the
 * TV, and never reports running.
 */
package ru.braririo.screen

import android.content.Context

import org.json.JSONObject

object RemoteSupportState {
    fun deviceSupport(context: Context): JSONObject = JSONObject()
        .put("tvScreen", "unknown")
        .put("tvControl", "unknown")
        .put("reason", "Подключите телевизор для проверки возможностей")

    fun isRunning(): Boolean = false
}
