/*
 * Runs MainActivity as a television under Robolectric and plays the phone's and the PC's parts
 * against it over real local sockets. Before each test, the setup builds the activity and then
 * feeds its registered network callbacks a Wi-Fi network carrying the test host address. The TV
 * then advertises that address on its pairing QR. The tests read that QR off the screen, connect
 * through TvLink or LocalTls on background threads, and answer the TV's consent dialog on the main
 * thread. The helpers keep pumping the main looper while they wait, so that dialogs, player
 * changes and label updates can happen. A test fails if one of those waits runs past 20 seconds.
 */
package ru.braririo.screen

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvRoleTest {
    /**
     * Read when each test instance is built, so a missing braririo.testHost property fails the run
     * with a null-pointer error before any test starts.
     */
    private val host = System.getProperty("braririo.testHost")!!
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * This is a getter, so every use reads the activity that the current controller holds.
     */
    private val activity get() = controller.get()

    // The TV joins the home network the way Android reports it: Wi-Fi with the test address.
    @Before
    fun start() {
        // setup() takes the activity through create, start and resume and makes it visible. The
        // network callbacks that the next lines call are the ones registered by then.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        val link = LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(host), 30)) }
        val network = ShadowNetwork.newInstance(7)
        // Each callback the activity registered gets the capabilities first and the link
        // properties second. The address carries a /30 prefix.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach {
            it.onCapabilitiesChanged(network, capabilities); it.onLinkPropertiesChanged(network, link)
        }
    }

    @After
    fun stop() { controller.pause().stop().destroy() }

    /**
     * Polls the check. Between checks it drains the main looper, so posted UI work runs, and then
     * sleeps 20 ms. It fails once 20 000 ms have passed.
     */
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) { assertTrue("timed out", System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }
    /**
     * Runs the block on a new thread. If the block throws, the exception is kept in the task and
     * comes back from get() wrapped in an ExecutionException.
     */
    private fun <T> async(block: () -> T) = FutureTask(block).also { thread { it.run() } }
    /**
     * Waits with until instead of a blocking get(), so the main looper keeps running. Anything the
     * worker is waiting for on the UI thread, such as the consent dialog, can therefore still
     * appear and be answered.
     */
    private fun <T> FutureTask<T>.await(): T { until { isDone }; return get() }
    private fun <T> background(block: () -> T) = async(block).await()
    private fun <T : View> tagged(tag: String): T = activity.window.decorView.findViewWithTag(tag)
    /**
     * The consent dialog is nullable until the TV shows it, so this waits for it to be showing
     * before clicking the given button.
     */
    private fun answer(button: Int) { until { activity.consentDialog?.isShowing == true }; activity.consentDialog!!.getButton(button).performClick() }

    // What a phone reads off the TV's screen: the QR on the pairing poster.
    private fun pairing(): Pairing {
        // Reads the QR only after the pairing label shows an IP line. A null from decode fails the
        // test through the !!.
        until { "IP:" in tagged<TextView>("tv_pairing").text }
        return Pairing.parse(PairingArtwork.decode((tagged<ImageView>("tv_qr").drawable as BitmapDrawable).bitmap)!!)
    }

    /**
     * Starts the connection in the background and returns the pending task. The TV's consent
     * dialog has to be answered before await() can finish.
     */
    private fun connect(pair: Pairing) = async { TvLink.connect(activity, SavedDevice(pair.code, "ТВ", pair.host)) }

    @Test
    fun tvHomeShowsPairingQrConnectGuideAndEntries() {
        val pair = pairing()
        assertEquals(host, pair.host)
        // Opens the connect guide. Each step then acts on whichever dialog is latest at that
        // moment: the first item twice, then the positive button.
        tagged<View>("tv_connect").performClick()
        assertEquals("Что подключаем?", shadowOf(latest()).title)
        shadowOf(latest()).clickOnItem(0)
        shadowOf(latest()).clickOnItem(0)
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the click's posted work run so that the enlarged QR dialog is the latest one.
        shadowOf(Looper.getMainLooper()).idle()
        val enlarged = latest().findViewById<ViewGroup>(android.R.id.custom)!!.getChildAt(0) as ImageView
        // The enlarged image must decode to exactly the encoded pairing that the poster shows.
        assertEquals(pair.encode(), PairingArtwork.decode((enlarged.drawable as BitmapDrawable).bitmap))
        listOf("tv_schedules", "tv_help", "tv_favorite_scenes", "tv_device_support").forEach { assertNotNull(it, tagged(it)) }
        // Resume-play stays hidden on a fresh TV.
        assertEquals(View.GONE, tagged<View>("tv_resume_play").visibility)
        tagged<View>("tv_library").performClick()
        assertEquals("Библиотека ТВ", shadowOf(latest()).title)
    }

    private fun latest() = ShadowAlertDialog.getLatestAlertDialog()
    private fun player() = activity.executeContentCommand(JSONObject().put("action", "status")).getJSONObject("state").getJSONObject("player")
    private fun png() = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    @Test
    fun phonePairsWithConsentAndDrivesThePlayer() {
        // The connection is started before the consent is answered. The TV only replies once the
        // dialog is closed.
        val link = connect(pairing())
        // The neutral answer leads to a remembered link and to one stored phone after the session.
        answer(AlertDialog.BUTTON_NEUTRAL)
        link.await().use { tv ->
            assertTrue(tv.remembered)
            val status = background { tv.status() }
            assertEquals("idle", status.getString("mode"))
            assertTrue(status.getJSONObject("deviceSupport").has("tvScreen"))
            // Op 1: one red dot on the canvas, in the ink format.
            val ink = ByteArrayOutputStream().also { bytes -> DataOutputStream(bytes).apply {
                // This writes 4+4+4+4+4+12 = 32 bytes. The colour is 0xFFFF0000, which is opaque
                // red in ARGB.
                writeInt(1); writeInt(1); writeInt(0xFFFF0000.toInt()); writeFloat(8f); writeInt(1); writeFloat(960f); writeFloat(540f); writeFloat(1f) } }.toByteArray()
            // Frames op 1 as its number, the payload length (32) and the payload. The TV
            // acknowledges with a single boolean.
            assertTrue(background { tv.output.writeInt(1); tv.output.writeInt(ink.size); tv.output.write(ink); tv.output.flush(); tv.input.readBoolean() })
            until { activity.diagnosticSnapshot().getString("mode") == "ink" }
            // The way home sits on the player and shows only while it does.
            val badge = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "Вернуться на главный экран", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
            assertTrue(badge.isShown)
            val stopped = background { tv.contentCommand(JSONObject().put("action", "stop")) }
            assertEquals("idle", stopped.getJSONObject("state").getJSONObject("player").getString("mode"))
            assertFalse(badge.isShown)
            // Op 2: a photo plays; PAUSE pauses it and PLAY plays it again.
            val png = png()
            // A MEDIA frame: the op, the MIME type as modified UTF-8, the length as a long, the
            // bytes, and then their 32-byte SHA-256 digest.
            assertTrue(background { tv.output.apply { writeInt(ContentWire.MEDIA); writeUTF("image/png"); writeLong(png.size.toLong()); write(png); write(MessageDigest.getInstance("SHA-256").digest(png)); flush() }; tv.input.readBoolean() })
            // Both conditions must hold: photo mode alone does not prove that playback has
            // started.
            until { activity.diagnosticSnapshot().getString("mode") == "photo" && player().getBoolean("playing") }
            listOf(ContentWire.PAUSE to false, ContentWire.PLAY to true).forEach { (op, expected) ->
                assertTrue(background { tv.output.writeInt(op); tv.output.flush(); tv.input.readBoolean() })
                // Drains the main looper so that the player applies the op before its status is
                // read.
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(expected, player().getBoolean("playing"))
            }
        }
        // After use closes the link, exactly one phone is stored. This is the neutral answer's
        // effect.
        assertEquals(1, DeviceStore(activity, "phones").list().size)
    }

    @Test
    fun wrongPinDeniedConsentAndUnknownCommandsRefused() {
        val pair = pairing()
        // A pin of sixteen zeros cannot match the TV's certificate. The failure is searched for in
        // the whole chain of causes, because it can be wrapped at any depth.
        val wrong = runCatching { connect(pair.copy(code = "0".repeat(16))).await() }.exceptionOrNull()
        assertTrue(generateSequence(wrong) { it.cause }.any { "BRARIRIO_CERTIFICATE_MISMATCH" in it.message.orEmpty() })
        val denied = connect(pair)
        answer(AlertDialog.BUTTON_NEGATIVE)
        // The message is on the cause because FutureTask.get() wraps the exception thrown in the
        // worker.
        assertEquals("Подключение отклонено на ТВ", runCatching { denied.await() }.exceptionOrNull()?.cause?.message)
        val link = connect(pair)
        // The positive answer allows this session only. The link is not remembered, and the phone
        // store stays empty.
        answer(AlertDialog.BUTTON_POSITIVE)
        link.await().use { tv ->
            assertFalse(tv.remembered)
            val reply = background { tv.contentCommand(JSONObject().put("action", "dance")) }
            assertEquals(false, reply.getBoolean("ok"))
            assertEquals("Неизвестная команда библиотеки", reply.getString("message"))
            // An unknown operation ends the session.
            assertEquals(-1, background { tv.output.writeInt(99); tv.output.flush(); tv.input.read() })
        }
        assertTrue(DeviceStore(activity, "phones").list().isEmpty())
    }

    @Test
    fun pcHelpIsApprovedOnScreenAndAnswers() {
        val pair = pairing()
        tagged<View>("tv_help").performClick()
        // Takes the eight-digit code that the help screen shows. The !! fails the test if the
        // status has no such code.
        val code = Regex("Код для ПК: (\\d{8})").find(tagged<TextView>("tv_help_status").text)!!.groupValues[1]
        val pc = async {
            LocalTls.connect(pair.host, pair.code, HelpServer.PORT).use { socket ->
                val output = DataOutputStream(socket.outputStream); val input = DataInputStream(socket.inputStream)
                // Handshake order: magic number, code, PC name, then wait for the TV's approval.
                // check() throws if the TV refuses.
                output.writeInt(HelpServer.MAGIC); output.writeUTF(code); output.writeUTF("Admin PC"); output.flush()
                check(input.readBoolean())
                output.writeUTF("status"); output.flush()
                JSONObject(input.readUTF())
            }
        }
        // Approves the PC on the TV while the worker blocks on readBoolean.
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(35, pc.await().getInt("androidApi"))
        // Once the PC leaves, the help ends itself and the home says so.
        until { "Помощь с ПК отключена" in tagged<TextView>("tv_help_status").text }
    }

    // The app's classes are instrumented here so that their System.currentTimeMillis is Robolectric's clock.
    @Test
    @Config(instrumentedPackages = ["ru.braririo.screen"])
    fun scheduleStartsAndStopsItsPlaylist() {
        val library = ContentLibrary.get(activity)
        val png = png()
        // Lowercase hex, two characters per byte, so the 32-byte digest becomes 64 characters.
        val sha = MessageDigest.getInstance("SHA-256").digest(png).joinToString("") { "%02x".format(it) }
        // A 64-character owner made of "ab" repeated 32 times.
        val owner = "ab".repeat(32)
        val upload = library.beginUpload(owner, JSONObject().put("id", "frame").put("name", "Кадр").put("mime", "image/png").put("size", png.size).put("sha256", sha)).getString("uploadId")
        // The whole file is appended in one chunk at offset 0. Committing it then yields the media
        // id that the playlist uses.
        library.append(owner, upload, 0, png)
        val photo = library.commitUpload(owner, upload).getString("id")
        val playlist = library.savePlaylist(JSONObject().put("name", "Витрина").put("items", JSONArray().put(JSONObject().put("mediaId", photo).put("seconds", 5)))).getString("id")
        // The window opens two minutes ahead and lasts two minutes.
        val opens = Instant.ofEpochMilli(ShadowSystem.currentTimeMillis()).atZone(ZoneId.systemDefault()).plusMinutes(2)
        // Minute of the day: 14:37 gives 877. The end is taken modulo 1440, so a window opening at
        // 23:59 (1439) ends at minute 1 of the next day. The day list holds only the opening day
        // (1 for Monday to 7 for Sunday).
        val minute = opens.hour * 60 + opens.minute
        val saved = activity.executeContentCommand(JSONObject().put("action", "schedule-save").put("name", "Витрина").put("playlistId", playlist)
            .put("days", JSONArray().put(opens.dayOfWeek.value)).put("startMinutes", minute).put("endMinutes", (minute + 2) % 1440)
            .put("enabled", true).put("pictureMode", "fill"))
        assertTrue(saved.toString(), saved.getBoolean("ok"))
        // Three minutes in, the clock is past the opening at two minutes, so the playlist must be
        // on the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals(playlist, player().getString("playlistId"))
        // Five minutes in, the clock is past the close at four minutes, so the player must be idle
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals("idle", player().getString("mode"))
        // single() also requires that exactly one plan exists.
        assertEquals("Показ по расписанию завершён", library.schedules.plans().single().lastResult)
    }
}
