/*
 * Tests the home-screen remote widget through Robolectric's AppWidgetManager shadow. A widget
 * button is tapped by clicking its rendered view, and then the activity its intent started is
 * built. The first test runs a real ContentServer whose commands drive a ContentViewer showing an
 * uploaded photo. It pairs the phone with it, configures a widget for that TV, and checks that the
 * toggle pauses the player. The second test binds a widget and then deletes it. It checks that the
 * remote button opens the remote while the binding exists and the configuration screen afterwards.
 */
package ru.braririo.screen

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A shadow of the app's AppWidgetManager. Every widget view and every created widget in a test
     * comes from it.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    // Taps a widget button and opens the activity its PendingIntent starts.
    private fun tap(widgetId: Int, button: Int): ActivityController<RemoteWidgetActionActivity> {
        // getViewFor renders the widget's current layout. The click records the started intent,
        // which the next line then takes.
        widgets.getViewFor(widgetId).findViewById<Button>(button)!!.performClick()
        return Robolectric.buildActivity(RemoteWidgetActionActivity::class.java, shadowOf(context).nextStartedActivity).setup()
    }

    private fun widgetText(widgetId: Int, view: Int) = widgets.getViewFor(widgetId).findViewById<TextView>(view)!!.text.toString()

    @Test
    fun configuredWidgetTogglesTvPlayerAndShowsStatus() {
        // The TV side as the TV role runs it: its player behind the content server, showing a photo.
        val player = ContentViewer(context) {}
        // Every consent gets (true, true). Content commands reach the viewer through
        // executeContent.
        val tv = ContentServer(context, { _, answer -> answer(true, true) }, {}, { _, _ -> }, { _, _ -> }, { JSONObject() }, player::executeContent)
        tv.start()
        try {
            val host = System.getProperty("braririo.testHost")
            // Waits until port 48733 on the test host accepts connections.
            idleUntil { runCatching { Socket(host, 48733).close() }.isSuccess }
            val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            val library = ContentLibrary.get(context)
            val owner = "A".repeat(64)
            val upload = library.beginUpload(owner, JSONObject().put("id", "photo").put("mime", "image/png").put("size", photo.size)
                .put("sha256", UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(photo))).put("name", "Фото")).getString("uploadId")
            library.append(owner, upload, 0, photo)
            // Selecting the committed media starts playback, which is checked just before the
            // toggle is tapped.
            player.executeContent(JSONObject().put("action", "select").put("mediaId", library.commitUpload(owner, upload).getString("id")))
            // The phone saved the TV and the TV remembered the phone, as pairing leaves them.
            val device = SavedDevice(LocalTls.listen(0).also { it.socket.close() }.pin, "Гостиная", host)
            DeviceStore(context, "televisions").save(device)
            // Connecting is enough to record the pairing. The link is closed at once.
            TvLink.connect(context, device).close()

            val widgetId = widgets.createWidget(RemoteWidgetProvider::class.java, R.layout.remote_widget)
            val configure = Robolectric.buildActivity(RemoteWidgetConfigureActivity::class.java,
                Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get()
            // single() fails unless exactly one view shows the TV's name.
            ArrayList<View>().also { configure.window.decorView.findViewsWithText(it, "Гостиная", View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
            assertEquals(Activity.RESULT_OK, shadowOf(configure).resultCode)
            // After configuration the widget shows the chosen TV's name.
            assertEquals("Гостиная", widgetText(widgetId, R.id.widget_tv))

            assertTrue(player.contentStatus().getJSONObject("player").getBoolean("playing"))
            val action = tap(widgetId, R.id.widget_toggle)
            // Waits for the action to finish before reading the player, because the command is
            // sent from another thread.
            idleUntil { widgetText(widgetId, R.id.widget_status) == "Готово" }
            assertFalse(player.contentStatus().getJSONObject("player").getBoolean("playing"))
            action.destroy()
        } finally {
            // Closes the server even when an assertion fails, so the port is free for the next
            // test.
            tv.close()
        }
    }

    @Test
    fun removedWidgetGoesToConfiguration() {
        val widgetId = widgets.createWidget(RemoteWidgetProvider::class.java, R.layout.remote_widget)
        // Saved without a host. Only the binding and its routing are exercised here.
        DeviceStore(context, "televisions").save(SavedDevice("B".repeat(64), "Кухня"))
        RemoteWidgetStore(context).save(widgetId, "B".repeat(64))
        // While the widget is bound to a saved TV, the remote button opens RemoteActivity.
        assertEquals(RemoteActivity::class.java.name, shadowOf(tap(widgetId, R.id.widget_remote).get()).nextStartedActivity.component!!.className)
        // The launcher reports the widget removed; its binding goes, so the widget is unknown again.
        RemoteWidgetProvider().onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        val next = shadowOf(tap(widgetId, R.id.widget_remote).get()).nextStartedActivity
        assertEquals(RemoteWidgetConfigureActivity::class.java.name, next.component!!.className)
        // The default of 0 makes a missing widget id fail the comparison.
        assertEquals(widgetId, next.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }
}
