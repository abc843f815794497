/*
 * Draws each home-screen remote widget from RemoteWidgetStore and the saved televisions, and
 * forgets a widget's stored data when it is deleted. Each widget gets three buttons that open
 * RemoteWidgetActionActivity with the widget id and an action name as extras.
 */
package ru.braririo.screen

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

class RemoteWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, widgetIds: IntArray) {
        widgetIds.forEach { update(context, it) }
    }

    /**
     * Removes both the television and the status entry of every deleted widget.
     */
    override fun onDeleted(context: Context, widgetIds: IntArray) {
        val store = RemoteWidgetStore(context)
        widgetIds.forEach(store::remove)
    }

    companion object {
        /**
         * Rebuilds the whole view of one widget each time, so it can be called after any change to
         * its store entries.
         */
        fun update(context: Context, widgetId: Int) {
            val store = RemoteWidgetStore(context)
            val tvId = store.television(widgetId)
            // A missing tv id, or one no saved television matches, shows the not-selected text.
            val television = DeviceStore(context, "televisions").list().firstOrNull { it.id == tvId }
            val views = RemoteViews(context.packageName, R.layout.remote_widget)
            views.setTextViewText(R.id.widget_tv, television?.name ?: "Телевизор не выбран")
            // A widget with no stored status shows an empty line.
            views.setTextViewText(R.id.widget_status, store.status(widgetId).orEmpty())
            // Widget 7 gets request codes 21, 22 and 23, and widget 8 starts at 24, so codes never
            // collide across widgets.
            listOf(R.id.widget_toggle to "toggle", R.id.widget_next to "next", R.id.widget_remote to "remote")
                .forEachIndexed { index, (button, action) ->
                    val intent = Intent(context, RemoteWidgetActionActivity::class.java)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra("widgetAction", action)
                    // Request codes differ per widget and button, so no PendingIntent replaces another's extras.
                    views.setOnClickPendingIntent(button, PendingIntent.getActivity(context, widgetId * 3 + index, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                }
            // Replaces the widget's views with the ones just built.
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views)
        }
    }
}
