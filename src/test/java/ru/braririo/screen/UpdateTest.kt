/*
 * Tests the phone's update screens and client against a local UpdateServer that publishes freshly
 * built phone and TV APKs. serve() builds both APKs, can alter the phone release description, and
 * points the app at the server through the braririo.updateOrigin property. The cleanup after each
 * test closes the server and clears that property. Screen text is read by walking the whole view
 * tree. Waits pump the main looper until a condition holds or 20 seconds pass.
 */
package ru.braririo.screen

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.braririo.screen.stubs.UpdateApkBuild
import ru.braririo.screen.stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Nullable because a test may never serve. Each serve() closes the previous server before
     * starting a new one.
     */
    private var server: UpdateServer? = null
    private lateinit var phoneApk: File

    @After
    fun stop() {
        server?.close()
        // Clearing the origin keeps a later test from reaching a server that is already closed.
        System.clearProperty("braririo.updateOrigin")
    }

    /**
     * The edit changes only the phone's release description. The TV release always gets build 35
     * and version 1.2.0.
     */
    private fun serve(phonePackage: String = "ru.braririo.screen.phone", code: Long = 35, edit: (JSONObject) -> Unit = {}): UpdateServer {
        server?.close()
        phoneApk = UpdateApkBuild.apk(context.cacheDir, phonePackage, code, "1.2.0")
        val tvApk = UpdateApkBuild.apk(context.cacheDir, "ru.braririo.screen.tv", 35, "1.2.0")
        return UpdateServer(mapOf("phone" to phoneApk, "tv" to tvApk)) { role, release -> if (role == "phone") edit(release) }
            .also { server = it; System.setProperty("braririo.updateOrigin", it.origin) }
    }

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Depth-first, with each parent listed before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Buttons are TextViews, so their titles are part of this text too.
     */
    private fun text(activity: Activity) =
        views(activity.window.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text }

    private fun button(activity: android.app.Activity, title: String) =
        views(activity.window.decorView).filterIsInstance<Button>().first { it.text == title }

    @Test
    fun pairVersionShowsTvVersionAndPublishedReleases() {
        serve()
        // The consent callback answers (true, false) to every request. The other callbacks do
        // nothing.
        val tv = ContentServer(context, { _, answer -> answer(true, false) }, {}, { _, _ -> }, { _, _ -> }, { JSONObject() })
        tv.start()
        try {
            val host = System.getProperty("braririo.testHost")
            // Waits until something accepts TCP connections on port 48733 of the test host.
            idleUntil { runCatching { Socket(host, 48733).close() }.isSuccess }
            // Only the pin of a throwaway listener is kept. The listener's socket is closed
            // straight away.
            val device = SavedDevice(LocalTls.listen(0).also { it.socket.close() }.pin, "Гостиная", host)
            DeviceStore(context, "televisions").save(device)
            val activity = Robolectric.buildActivity(PairVersionActivity::class.java,
                Intent(context, PairVersionActivity::class.java).putExtra(PairVersionActivity.EXTRA_TV_ID, device.id)).setup().get()
            // Both lines must be on screen together: the TV's reported version and the published
            // pair.
            idleUntil { "Гостиная: 1.1.0 · сборка 34" in text(activity) && "Опубликовано: телефон 1.2.0 · ТВ 1.2.0" in text(activity) }
            assertTrue(text(activity).contains("Сначала обновите ТВ до 1.2.0, затем телефон до 1.2.0."))
        } finally {
            tv.close()
        }
    }

    @Test
    fun updateDownloadsVerifiesAndHandsApkToInstaller() {
        serve()
        // Gives the installed app the certificate that UpdateApkBuild exposes, before the update
        // screen starts.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
            arrayOf(Signature(UpdateApkBuild.certificate.encoded))
        val activity = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        // The installed build is 34 and the published build is 35, so an update is offered.
        idleUntil { "Доступна новая версия. Установлена сборка 34." in text(activity) }
        assertTrue(text(activity).contains("Опубликовано: 1.2.0 · сборка 35"))
        button(activity, "Загрузить и установить").performClick()
        idleUntil { "APK проверен" in text(activity) }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer's URI must open to the exact bytes that were served for the phone.
        assertArrayEquals(phoneApk.readBytes(), context.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun refusedDownloadsShowPolicyMessages() {
        // Each case has its own version and so its own download file: Robolectric keeps an APK read per path.
        listOf(
            "Файл повреждён. Загрузите обновление заново" to { serve(code = 35) { it.put("sha256", "0".repeat(64)) } },
            "APK не соответствует описанию обновления" to {
                // This APK is built for the TV package, but its description claims the phone
                // package. The download is refused on that mismatch.
                serve("ru.braririo.screen.tv", 36) { it.put("packageName", "ru.braririo.screen.phone") }
            },
            "Версия Android не поддерживается" to { serve(code = 37) { it.put("minSdk", 99) } },
        ).forEach { (message, start) ->
            start()
            val activity = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
            val download = button(activity, "Загрузить и установить")
            // The button enables only once the check has finished, so clicking earlier would do
            // nothing.
            idleUntil { download.isEnabled }
            download.performClick()
            idleUntil { message in text(activity) }
            // After a refusal the button works again, and no installer activity has been started.
            assertTrue(download.isEnabled)
            assertEquals(null, shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun cancelEndsBlockedCheck() {
        // A hanging server holds each request. held counts the requests it is holding.
        val hanging = serve().apply { hang = true }
        val client = UpdateClient(context)
        var result: Result<*>? = null
        val worker = thread { result = runCatching { client.checkPair() } }
        // Cancels only once the check is really blocked on the server.
        idleUntil { hanging.held > 0 }
        client.cancel()
        // The join is bounded, so a worker that ignores the cancel fails the next assertion
        // instead of hanging the run. A successful join also makes the worker's write to result
        // visible here.
        worker.join(5_000)
        assertFalse(worker.isAlive)
        assertTrue(result!!.isFailure)
    }
}
