/*
 * Keeps a chosen television id and a last status message for each widget in one preferences file,
 * under keys made of the widget id, a colon and "tv" or "status".
 */
package ru.braririo.screen

import android.content.Context

class RemoteWidgetStore(context: Context) {
    private val preferences = context.getSharedPreferences("remote-widgets", Context.MODE_PRIVATE)

    fun television(widgetId: Int): String? = preferences.getString("$widgetId:tv", null)

    fun status(widgetId: Int): String? = preferences.getString("$widgetId:status", null)

    fun status(widgetId: Int, message: String) {
        preferences.edit().putString("$widgetId:status", message).apply()
    }

    // A new television starts without the previous one's status.
    fun save(widgetId: Int, tvId: String) {
        preferences.edit().putString("$widgetId:tv", tvId).remove("$widgetId:status").apply()
    }

    /**
     * Called when a widget is deleted; clears both of its keys in one edit.
     */
    fun remove(widgetId: Int) {
        preferences.edit().remove("$widgetId:tv").remove("$widgetId:status").apply()
    }
}
