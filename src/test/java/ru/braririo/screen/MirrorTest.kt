/*
 * Checks phone-to-TV mirroring inside Robolectric. A Receiver acts as the TV and Session acts as
 * the phone, and both reach the host named by the braririo.testHost property over TLS. startTv
 * brings the Receiver up and waits for its pairing code. startSession uses that code to request a
 * session, answers the sound and screen consent steps, and then starts the capture service by
 * hand. Receiver callbacks fill thread-safe lists that the tests poll through await, which pumps
 * the main looper between checks.
 */
package ru.braririo.screen

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.AudioRecord
import android.os.Looper
import android.view.Surface
import java.io.DataInputStream
import java.io.DataOutputStream
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog
import ru.braririo.screen.stubs.ScreenCaptureEncoder

@RunWith(RobolectricTestRunner::class)
class MirrorTest {
    private val host = System.getProperty("braririo.testHost")!!
    /**
     * Receiver callbacks append to these lists from their own threads while the test thread reads
     * them, hence copy-on-write lists.
     */
    private val tvStatus = CopyOnWriteArrayList<String>()
    private val phoneStatus = CopyOnWriteArrayList<String>()
    private val formats = CopyOnWriteArrayList<Pair<Int, Int>>()
    private val statistics = CopyOnWriteArrayList<String>()
    /**
     * Set by the Receiver's pairing-code callback on another thread and polled by await, so it is
     * volatile; it stays null until the TV is listening.
     */
    @Volatile private var code: String? = null
    private lateinit var receiver: Receiver

    @Before fun startTv() {
        val app = RuntimeEnvironment.getApplication()
        // The consent callback always answers answer(true, false), so no incoming phone waits on a
        // person; frames are drawn to a Surface backed by a detached SurfaceTexture.
        receiver = Receiver(DeviceStore(app, "phones"), { Surface(SurfaceTexture(false)) }, { code = it },
            { _, answer -> answer(true, false) }, tvStatus::add, { w, h -> formats += w to h }, statistics::add)
        receiver.start()
        // Every test reads code!!, so setup does not return until the Receiver has published a
        // code.
        await { code != null }
    }

    /**
     * The phone session is stopped before the Receiver it is connected to is closed.
     */
    @After fun stopTv() { Session.stop(); receiver.close() }

    private fun await(condition: () -> Boolean) {
        // Wall-clock limit of 20 seconds for the whole wait.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            // Advances the main looper by 200 ms of scheduled time so posted callbacks run, then
            // sleeps 50 ms of real time so network and codec threads move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(50)
        }
    }

    /**
     * Drives one phone request through every consent step: allow picks the screen answer, and
     * sound decides whether RECORD_AUDIO is granted.
     */
    private fun startSession(activity: Activity, allow: Boolean, sound: Boolean = false) {
        Session.request(activity, SavedDevice(code!!, "ТВ", host), phoneStatus::add)
        // Sound is asked for first; allowed or refused, the screen consent follows.
        shadowOf(activity).lastRequestedPermission?.let {
            // Only the audio permission may be asked for, and permitted must accept the result
            // whether or not it was granted.
            assertEquals(Manifest.permission.RECORD_AUDIO, it.requestedPermissions.single())
            if (sound) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            assertTrue(Session.permitted(activity, it.requestCode))
        }
        // The screen consent arrives as an activity started for result, and result must claim its
        // request code.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertTrue(Session.result(activity, asked.requestCode, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent()))
        // Robolectric starts no services itself, so the Capture service is built from the intent
        // the session started and given create, then startCommand with flags 0 and start id 1.
        if (allow) Robolectric.buildService(Session.Capture::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
            .create().startCommand(0, 1)
    }

    @Test fun phoneScreenPlaysOnTheTvUntilStopped() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A refused screen consent leaves the session stopped with the refusal message.
        startSession(activity, allow = false)
        assertEquals("Доступ к экрану не разрешён", phoneStatus.last())
        assertFalse(Session.running)

        startSession(activity, allow = true, sound = true)
        assertTrue(Session.running)
        // Waits for a statistics text such as "1280 × 720 · 5 …", whose figure after the dot
        // starts with 1–9, followed on a later line by the audio queue entry.
        await { statistics.any { Regex("^\\d+ × \\d+ · [1-9].*\n.*Звук · очередь").containsMatchIn(it) } }
        // The TV counts the audible AUDIO packets it gets.
        await { ShadowLog.getLogsForTag("BraririoScreen").any { Regex("audiblePackets=[1-9]").containsMatchIn(it.msg) } }
        assertTrue(formats.first().first > 0)
        assertTrue(tvStatus.contains("Подключено · TLS"))

        Session.stop()
        await { tvStatus.lastOrNull() == "Готов к подключению · TLS" }
        // After stop the TV reports a 0 to 0 format.
        assertEquals(0 to 0, formats.last())
        await { phoneStatus.last() == "Показ экрана завершён" }
    }

    @Test fun soundThatStopsIsDroppedAndThePictureGoesOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var reads = 0
        // The phone plays two seconds of sound, then its capture fails.
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Every read blocks 20 ms; reads 1 to 100 fill the whole buffer, and read 101 and
                // later return ERROR_INVALID_OPERATION.
                Thread.sleep(20)
                return if (++reads <= 100) size else AudioRecord.ERROR_INVALID_OPERATION
            }
        } }
        startSession(Robolectric.buildActivity(Activity::class.java).setup().get(), allow = true)
        // The audio queue must show first, so the later "Без звука" marks a dropped stream rather
        // than one that never started.
        await { statistics.any { "Звук · очередь" in it } }
        await { tvStatus.contains("Звук телефона недоступен") && statistics.last().endsWith("Без звука") }
    }

    @Test fun receiverRefusesAnotherMagicOrVersion() {
        // Two bad greetings: an unknown magic with the current version, and the current magic with
        // the previous version.
        for ((magic, version) in listOf(0x56445230 to Wire.VERSION, Wire.MAGIC to Wire.VERSION - 1)) {
            LocalTls.connect(host, code!!).use { socket ->
                DataOutputStream(socket.outputStream.buffered()).apply { writeInt(magic); writeInt(version); writeUTF("Телефон"); flush() }
                // No challenge follows: the TV ends the connection.
                assertEquals(-1, runCatching { socket.inputStream.read() }.getOrDefault(-1))
            }
        }
        // Each refused greeting adds one closed-connection status, so exactly two are awaited.
        await { tvStatus.count { it == "Соединение завершено. Подключитесь заново" } == 2 }
    }

    @Test fun bitrateStepsDownWhenTheTvFallsBehind() {
        // Closing the Receiver frees its port for the hand-written TV below.
        receiver.close()
        // The port is free once the receiver's accept has woken up.
        var tv: LocalTls.Listener? = null
        // listen fails while the port is still held, so it is retried inside await until it
        // succeeds.
        await { tv = runCatching { LocalTls.listen() }.getOrNull(); tv != null }
        thread {
            // runCatching lets the thread end quietly when the listener socket is closed at the
            // end of the test.
            runCatching { (tv!!.socket.accept() as SSLSocket).use { socket ->
                val input = DataInputStream(socket.inputStream)
                val output = DataOutputStream(socket.outputStream)
                // Reads the greeting fields in the order the test above writes them: magic,
                // version, then name; 32 bytes follow as the challenge.
                input.readInt(); input.readInt(); input.readUTF()
                output.write(ByteArray(32)); output.flush()
                DeviceAuth.readBytes(input, 512); DeviceAuth.readBytes(input, 128)
                // Accepts the phone after reading its 512- and 128-byte replies.
                output.writeBoolean(true); output.writeBoolean(false); output.writeUTF("ТВ"); output.flush()
                // This TV never gets past the first picture.
                while (Wire.read(input).type != Wire.END) Wire.write(output, Wire.Packet(Wire.FEEDBACK, 0, 0, ByteArray(0)))
            } }
        }
        startSession(Robolectric.buildActivity(Activity::class.java).setup().get(), allow = true)
        // The encoder bitrate must settle in [800 000, 2 500 000) while every packet gets the same
        // zero feedback.
        await { ScreenCaptureEncoder.last?.bitrate in 800_000 until 2_500_000 }
        // Closing the listener also ends the accept thread if no phone ever connected.
        tv!!.socket.close()
    }
}
