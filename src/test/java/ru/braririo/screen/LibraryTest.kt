/*
 * Drives the television UI of MainActivity to check library listing, search and trash, favourites,
 * playlist resume and schedule validation. The activity is built lazily and destroyed after each
 * test, while ContentLibrary.get returns a library that outlives a single test. Helpers click home
 * tiles by view tag, advance the main looper's clock, and reach the latest AlertDialog and its
 * tagged views. Tests seed data through the library's upload calls or the activity's JSON
 * commands, then assert on dialog views, stored scenes or the player state the status command
 * returns.
 */
package ru.braririo.screen

import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class LibraryTest {
    /**
     * Built on first use; the After method reaches it too, so it is built and torn down even in a
     * test that never used it.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity get() = controller.get()
    private val library get() = ContentLibrary.get(activity)

    @After
    fun close() { controller.pause().stop().destroy() }

    /**
     * A missing tag makes findViewWithTag return null, and the click then fails with a
     * NullPointerException.
     */
    private fun home(tag: String) = activity.window.decorView.findViewWithTag<View>(tag).performClick()
    /**
     * Advances the paused main looper's clock by ms so delayed UI work runs; idle(0) runs only
     * what is already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun latest() = ShadowAlertDialog.getLatestAlertDialog()
    private fun <T : View> AlertDialog.view(tag: String): T? = window!!.decorView.findViewWithTag(tag)
    /**
     * A library row's menu button is taken as the second child of the row that holds the view
     * tagged library_<id>.
     */
    private fun AlertDialog.menu(id: String) = (view<View>("library_$id")!!.parent as ViewGroup).getChildAt(1).performClick()

    // A small photo stored the way the content server stores an upload.
    private fun upload(name: String): String {
        // A 4 by 4 PNG; its SHA-256, as lowercase hex, goes into the upload description.
        val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // The same fixed 64-character owner is used for every upload here.
        val owner = "ab".repeat(32)
        // beginUpload returns an upload id, append writes all bytes at offset 0, and commitUpload
        // returns the new media id.
        val upload = library.beginUpload(owner, JSONObject().put("id", UUID.randomUUID().toString()).put("name", name)
            .put("mime", "image/png").put("size", bytes.size).put("sha256", sha)).getString("uploadId")
        library.append(owner, upload, 0, bytes)
        return library.commitUpload(owner, upload).getString("id")
    }

    /**
     * A one-item playlist around a fresh photo; returns the playlist id.
     */
    private fun playlist() = library.savePlaylist(JSONObject().put("name", "Показ")
        .put("items", JSONArray().put(JSONObject().put("mediaId", upload("Кадр"))))).getString("id")

    @Test
    fun libraryListsSearchesTrashesAndUndoes() {
        // The 5 ms pause gives the uploads distinct times, so sea is strictly newer in the
        // newest-first order checked below.
        val shore = upload("Берег"); Thread.sleep(5); val sea = upload("Море")
        home("tv_library")
        val dialog = latest()
        assertNotNull(dialog.view("library_$sea")); assertNotNull(dialog.view("library_$shore"))
        // The search applies after a delay, hence the 200 ms advance; the test expects the
        // lowercase query to match Море and not Берег.
        dialog.view<EditText>("library_search")!!.setText("мор"); idle(200)
        assertNotNull(dialog.view("library_$sea")); assertNull(dialog.view("library_$shore"))
        dialog.view<EditText>("library_search")!!.setText(""); idle(200)
        dialog.menu(shore)
        // Item 1 of the row menu trashes the file; the row then leaves the list and the undo
        // button appears with its label.
        shadowOf(latest()).clickOnItem(1)
        assertNull(dialog.view("library_$shore"))
        val undo = dialog.view<Button>("library_undo")!!
        assertEquals(View.VISIBLE, undo.visibility)
        assertTrue(undo.text.startsWith("Отменить удаление · "))
        undo.performClick()
        assertNotNull(dialog.view("library_$shore"))
        assertEquals(View.GONE, undo.visibility)
        // Newest first, then by name after the sort button.
        fun shoreFirst() = (dialog.view<View>("library_$sea")!!.parent.parent as ViewGroup).let {
            // Compares the positions of the two rows inside their shared list container, two
            // levels above each tagged view.
            it.indexOfChild(dialog.view<View>("library_$shore")!!.parent as View) < it.indexOfChild(dialog.view<View>("library_$sea")!!.parent as View)
        }
        // Newest first puts sea above shore; after the sort button, name order puts Берег before
        // Море.
        assertEquals(false, shoreFirst())
        dialog.view<Button>("library_sort")!!.performClick()
        assertTrue(shoreFirst())
    }

    @Test
    fun favouriteSavedAndPlayed() {
        val sea = upload("Море")
        home("tv_library")
        latest().menu(sea)
        // Item 0 of the row menu leads to the favourite dialog, which the positive button
        // confirms.
        shadowOf(latest()).clickOnItem(0)
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val scene = FavoriteScenes.get(activity).list().single()
        assertEquals("media", scene.getString("targetType"))
        // A second of looper time passes before the new favourite's home tile is clicked.
        idle(1_000)
        home("tv_favorite_${scene.getString("id")}")
        // The status command's player state shows whether the favourite started the photo.
        val player = activity.executeContentCommand(JSONObject().put("action", "status")).getJSONObject("state").getJSONObject("player")
        assertEquals(sea, player.getString("currentId"))
        assertEquals("photo", player.getString("mode"))
    }

    @Test
    fun resumeFollowsShortenedPlaylist() {
        val (a, b, c) = listOf("A", "B", "C").map(::upload)
        fun save(id: String, vararg ids: String) = library.savePlaylist(JSONObject().put("id", id).put("name", "Показ")
            .put("items", JSONArray(ids.map { JSONObject().put("mediaId", it) }))).getString("id")
        // A fixed id lets later save() calls overwrite the same playlist.
        val show = save(UUID.randomUUID().toString(), a, b, c)
        fun player(action: String) = activity.executeContentCommand(JSONObject().put("action", action).put("playlistId", show))
            .getJSONObject("state").getJSONObject("player")
        // Play, two nexts and stop leave the show stopped on c, the third item.
        player("playlist-play"); player("next"); player("next"); player("stop")
        // Dropping b keeps c, so resume is offered and continues at c, now at index 1.
        save(show, a, c)
        assertTrue(player("playlist-play").getBoolean("awaitingResume"))
        val resumed = player("resume-play")
        assertEquals(listOf(c, 1, true), listOf(resumed.getString("currentId"), resumed.getInt("index"), resumed.getBoolean("playing")))
        player("stop")
        // Dropping c removes the stopped item, so play starts over at a without offering to
        // resume.
        save(show, a, b)
        val fresh = player("playlist-play")
        assertEquals(listOf(a, false), listOf(fresh.getString("currentId"), fresh.getBoolean("awaitingResume")))
    }

    @Test
    fun emptyScheduleNameRefused() {
        playlist()
        home("tv_schedules")
        latest().view<Button>("schedule_add")!!.performClick()
        val editor = latest()
        // Runs work the editor posted before its positive button is clicked with the name left
        // empty.
        idle(0)
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Введите название", editor.view<TextView>("schedule_editor_error")!!.text.toString())
    }

    @Test
    fun overlappingSchedulesRefused() {
        val playlist = playlist()
        fun save(name: String, start: Int, end: Int) = activity.executeContentCommand(JSONObject().put("action", "schedule-save")
            .put("name", name).put("playlistId", playlist).put("days", JSONArray().put(7)).put("startMinutes", start)
            .put("endMinutes", end).put("enabled", true).put("pictureMode", "fit"))
        // Minutes 190–220 and 210–240 share 210–220, so the second save is refused and its message
        // names the first schedule.
        assertTrue(save("Ночь", 190, 220).getBoolean("ok"))
        val refused = save("Рассвет", 210, 240)
        assertEquals(false, refused.getBoolean("ok"))
        assertTrue(refused.getString("message").startsWith("Время пересекается с расписанием «Ночь»"))
        // The library outlives one test in this JVM, so the schedule is removed again.
        val schedules = library.snapshot().getJSONArray("schedules")
        (0 until schedules.length()).map(schedules::getJSONObject).filter { it.getString("name") == "Ночь" }.forEach {
            activity.executeContentCommand(JSONObject().put("action", "schedule-delete").put("scheduleId", it.getString("id")))
        }
    }

    @Test
    fun favouriteOfDeletedItemRefused() {
        val sea = upload("Море")
        // Read before trashing, so the favourite dialog still gets the item's full record.
        val item = library.item(sea)!!
        activity.executeContentCommand(JSONObject().put("action", "media-trash").put("mediaIds", JSONArray().put(sea)))
        TvUi.saveFavorite(activity, item, false)
        val dialog = latest()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The error is set on the dialog's first EditText, and no favourite is stored.
        assertEquals("Материал уже удалён. Обновите библиотеку", editText(dialog.window!!.decorView)!!.error)
        assertTrue(FavoriteScenes.get(activity).list().isEmpty())
        val scene = JSONObject().put("targetType", "media").put("targetId", sea).put("pictureMode", "fit")
        // A scene sent straight as a command, bypassing the dialog, is refused as well, with its
        // own message.
        assertEquals("Файл сценария уже удалён", activity.executeContentCommand(FavoriteScenes.command(scene)).getString("message"))
    }

    /**
     * Depth-first search that returns the first EditText found, or null.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editText(group.getChildAt(it)) } }
}
