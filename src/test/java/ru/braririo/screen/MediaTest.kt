/*
 * Runs the phone-to-TV media path end to end inside one Robolectric JVM, with a live ContentServer
 * and ContentViewer serving as the TV side. Before each test it clears the MediaTransferQueue and
 * ContentLibrary singletons, registers the Files provider, starts the server and pairs with it
 * through TvLink, so DeviceStore holds exactly one television. Tests feed files into MediaActivity
 * through a picker result, a share intent or the queue, and run MediaTransferService by hand.
 * until() then polls while advancing the main looper until the TV library, the queue or the viewer
 * reaches the expected state, and byte-level checks compare SHA-256 hashes.
 */
package ru.braririo.screen

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    // Files another app offers, as a gallery or file manager would through its provider (the
    // bytes come through the resolver's registered streams).
    class Files : ContentProvider() {
        override fun onCreate() = true
        /**
         * The MIME type comes from the type query parameter that offer() puts on each URI.
         */
        override fun getType(uri: Uri) = uri.getQueryParameter("type")
        /**
         * Reports the last path segment as the display name and, as the size, the length of the
         * same-named file offer() wrote into the cache directory.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any?>(uri.lastPathSegment, File(context!!.cacheDir, uri.lastPathSegment!!).length())) }
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    }

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: ContentServer
    private lateinit var tv: SavedDevice
    private lateinit var viewer: ContentViewer

    @Before
    fun pairWithTv() {
        // Both singletons keep the directory of an earlier test's application.
        listOf(MediaTransferQueue::class.java, ContentLibrary::class.java).forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
        // Registered under files.test, the authority used by every URI offer() returns.
        Robolectric.setupContentProvider(Files::class.java, "files.test")
        viewer = ContentViewer(context) {}
        // The callbacks answer every request with true, true, delete each file handed to them,
        // report idle as the mode, and pass content commands to viewer.
        server = ContentServer(context, { _, answer -> answer(true, true) }, {}, { file, _ -> file.delete() }, { _, _ -> },
            { JSONObject().put("mode", "idle") }, viewer::executeContent).also { it.start() }
        // Listens on port 0 only to learn its code; the socket is closed straight away.
        val code = LocalTls.listen(0).let { it.socket.close(); it.code }
        // Connecting is retried until it succeeds or until() times out, and each successful
        // connection is closed at once.
        until { runCatching { TvLink.connect(context, SavedDevice(code, "ТВ", System.getProperty("braririo.testHost")!!)).close() }.isSuccess }
        // single() fails unless the pairing stored exactly one television.
        tv = DeviceStore(context, "televisions").list().single()
    }

    @After
    fun close() = server.close()

    /**
     * Each round advances the looper clock 200 ms and sleeps 20 ms, then returns the first result
     * that is neither null nor false; after the deadline it throws.
     */
    private fun <T> until(seconds: Int = 30, value: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // The false check lets a Boolean condition be polled, in which case until returns
            // true.
            value()?.takeIf { it != false }?.let { return it }
            Thread.sleep(20)
        }
        error("timed out")
    }

    private fun offer(name: String, type: String, bytes: ByteArray): Uri {
        File(context.cacheDir, name).writeBytes(bytes)
        // The resolver's shadow serves the bytes for this URI, while the provider answers its
        // type, name and size.
        return Uri.parse("content://files.test/$name?type=$type").also { shadowOf(context.contentResolver).registerInputStreamSupplier(it) { bytes.inputStream() } }
    }

    /**
     * Flattens the view tree depth-first, each parent before its children.
     */
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
    private fun click(activity: Activity, title: String, index: Int = 0) =
        views(activity.window.decorView).filterIsInstance<Button>().filter { it.text == title }[index].performClick()
    private fun texts(activity: Activity) = views(activity.window.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text }

    /**
     * Takes the next service intent the app started and delivers it to a freshly created service
     * as one start command.
     */
    private fun runService() = Robolectric.buildService(MediaTransferService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    // The hash of the file that the TV's library holds under this name.
    private fun onTv(name: String) = until {
        // Waits for a media entry with this name, then hashes the library file stored under its
        // id.
        ContentLibrary.get(context).snapshot().getJSONArray("media").let { media -> (0 until media.length()).map(media::getJSONObject).firstOrNull { it.getString("name") == name } }
    }.let { sha(ContentLibrary.get(context).mediaFile(it.getString("id")).readBytes()) }

    @Test
    fun pickedFileReachesTvLibrary() {
        val activity = Robolectric.buildActivity(MediaActivity::class.java, Intent().putExtra(PairVersionActivity.EXTRA_TV_ID, tv.id)).setup().get()
        until { texts(activity).contains("Библиотека ТВ загружена") }
        click(activity, "Выбрать файлы для ТВ")
        // No picker is shown; its start request is taken and answered with receiveResult.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val uri = offer("photo.jpg", "image/jpeg", bytes)
        // A single pick returns its URI in data, unlike the multi-select result in the queue test.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        runService()
        assertEquals(sha(bytes), onTv("photo.jpg"))
        click(activity, "Обновить библиотеку")
        // Once the refreshed library lists the file, its play button is found by content
        // description; the click must switch the viewer to photo mode.
        until { views(activity.window.decorView).firstOrNull { it.contentDescription == "Воспроизвести на ТВ: photo.jpg" } }.performClick()
        until { viewer.mode == "photo" }
    }

    @Test
    fun sharedFileReachesTvLibrary() {
        val bytes = Random.nextBytes(300_000)
        val share = Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, offer("clip.mp4", "video/mp4", bytes))
        val activity = Robolectric.buildActivity(MediaActivity::class.java, share).setup().get()
        click(activity, "Отправить на выбранный ТВ")
        // Waits until the share has started the transfer service before running it.
        until { shadowOf(context).peekNextStartedService() }
        runService()
        assertEquals(sha(bytes), onTv("clip.mp4"))
        assertTrue(texts(activity).contains("Добавлено в очередь на ${tv.name}: 1"))
    }

    @Test
    fun transferResumesFromTvOffsetAfterDroppedConnection() {
        // 16 shl 20 is 16 MiB, enough data for the watcher thread to see a partial file before the
        // transfer ends.
        val bytes = Random.nextBytes(16 shl 20)
        MediaTransferQueue.get(context).enqueue(tv, offer("film.mp4", "video/mp4", bytes).toString(), "film.mp4", "video/mp4")
        val parts = File(context.filesDir, "content-library-v1")
        // Length of the first .part file in the library folder, or 0 while none exists.
        fun partial() = parts.listFiles().orEmpty().firstOrNull { it.extension == "part" }?.length() ?: 0L
        // Daemon thread that waits for the first bytes to reach the TV side, then drops the
        // server's connections mid-transfer.
        thread(isDaemon = true) { while (partial() == 0L) Thread.sleep(1); server.disconnect() }
        // The service is started with the RESUME action instead of an intent the app started.
        Robolectric.buildService(MediaTransferService::class.java, Intent().setAction(MediaTransferService.RESUME)).create().startCommand(0, 1)
        until { MediaTransferQueue.get(context).snapshot().single().getString("message").startsWith("Связь прервалась") }
        val offset = partial()
        // After the drop the part file holds some but not all bytes; the final hash shows the
        // completed file matches the source.
        assertTrue(offset in 1 until bytes.size)
        assertEquals(sha(bytes), onTv("film.mp4"))
        assertEquals("done", MediaTransferQueue.get(context).snapshot().single().getString("state"))
    }

    @Test
    fun sharesWithoutSupportedMediaAreRefused() {
        val gif = Intent(Intent.ACTION_SEND).setType("image/gif").putExtra(Intent.EXTRA_STREAM, offer("anim.gif", "image/gif", ByteArray(10)))
        val activity = Robolectric.buildActivity(MediaActivity::class.java, gif).setup().get()
        click(activity, "Отправить на выбранный ТВ")
        until { texts(activity).contains("Формат файла не поддерживается") }
        // A share with no EXTRA_STREAM is rejected as soon as the screen opens.
        val empty = Robolectric.buildActivity(MediaActivity::class.java, Intent(Intent.ACTION_SEND).setType("image/jpeg")).setup().get()
        assertTrue(texts(empty).contains("В сообщении нет фото или видео"))
        // Neither refused share leaves a job in the queue.
        assertTrue(MediaTransferQueue.get(context).snapshot().isEmpty())
    }

    @Test
    fun queueControlsReorderPauseRetryCancelAndClear() {
        val activity = Robolectric.buildActivity(MediaActivity::class.java, Intent().putExtra(PairVersionActivity.EXTRA_TV_ID, tv.id)).setup().get()
        val (a, b) = listOf("a.jpg", "b.jpg").map { offer(it, "image/jpeg", ByteArray(10)) }
        click(activity, "Выбрать файлы для ТВ")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        val queue = MediaTransferQueue.get(context)
        fun jobs() = queue.snapshot().map { it.getString("name") + " " + it.getString("state") }
        // Ниже on the first row moves a below b.
        click(activity, "Ниже")
        assertEquals(listOf("b.jpg queued", "a.jpg queued"), jobs())
        // Выше acts on the first row, now b, which is already at the top, so the order stays.
        click(activity, "Выше")
        assertEquals(listOf("b.jpg queued", "a.jpg queued"), jobs())
        click(activity, "Пауза")
        assertEquals(listOf("b.jpg paused", "a.jpg queued"), jobs())
        // Повторить puts the paused b back in the queue, and the second Отменить button cancels a.
        click(activity, "Повторить")
        click(activity, "Отменить", 1)
        assertEquals(listOf("b.jpg queued", "a.jpg cancelled"), jobs())
        click(activity, "Очистить завершённые")
        assertEquals(listOf("b.jpg queued"), jobs())
        // Only b's URI remains among persisted permissions after a was cleared.
        assertEquals(listOf(b), context.contentResolver.persistedUriPermissions.map { it.uri })
    }

    @Test
    fun phoneControlsPlaylistPlayingOnTv() {
        val library = ContentLibrary.get(context)
        val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Two PNGs are uploaded straight into the library under the TV's id, each shown for 3600
        // seconds, the 1:00:00 duration checked below.
        val items = JSONArray(listOf("a.png", "b.png").map { name ->
            val upload = library.beginUpload(tv.id, JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("mime", "image/png").put("size", bytes.size).put("sha256", sha(bytes))).getString("uploadId")
            library.append(tv.id, upload, 0, bytes)
            JSONObject().put("mediaId", library.commitUpload(tv.id, upload).getString("id")).put("seconds", 3600)
        })
        // The viewer starts the playlist before the phone screen opens, so the screen attaches to
        // a show already playing.
        viewer.executeContent(JSONObject().put("action", "play-from-start").put("playlistId", library.savePlaylist(JSONObject().put("name", "Показ").put("items", items)).getString("id")))
        fun player() = viewer.contentStatus().getJSONObject("player")
        val activity = Robolectric.buildActivity(MediaActivity::class.java, Intent().putExtra(PairVersionActivity.EXTRA_TV_ID, tv.id)).setup().get()
        fun tap(name: String) = until { views(activity.window.decorView).firstOrNull { it.contentDescription == name } }.performClick()
        tap("Пауза")
        until { !player().getBoolean("playing") }
        tap("Следующий файл")
        // Waits until both the viewer and the phone's text report b.png at 0:00 of 1:00:00.
        until { player().getString("currentName") == "b.png" && texts(activity).contains("Показ · b.png · 0:00 / 1:00:00") }
        val bar = views(activity.window.decorView).filterIsInstance<SeekBar>().single()
        // 1,800,000 ms is 30:00, half the hour; calling the stop-tracking callback sends the seek
        // as a finished drag would.
        bar.progress = 1_800_000
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        until { player().getLong("positionMs") >= 1_800_000 }
        tap("Остановить показ")
        until { player().getString("mode") == "idle" }
    }
}
