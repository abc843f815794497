package ru.braririo.screen

import android.content.Context

class RemoteWidgetStore(context: Context) {
    fun television(widgetId: Int): String? = null
    fun status(widgetId: Int, message: String) {}
    fun save(widgetId: Int, tvId: String) {}
}
