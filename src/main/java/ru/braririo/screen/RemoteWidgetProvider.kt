package ru.braririo.screen

import android.appwidget.AppWidgetProvider
import android.content.Context

class RemoteWidgetProvider : AppWidgetProvider() {
    companion object {
        fun update(context: Context, widgetId: Int) {}
    }
}
