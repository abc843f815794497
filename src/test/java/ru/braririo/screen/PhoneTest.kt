/*
 * Exercises the phone side of MainActivity against a real TV-role MainActivity started in the same
 * Robolectric process. tv() brings up the TV, waits for its port and its on-screen code, and
 * returns a Closeable that tears it down. The phone home screen is then driven through its visible
 * texts, buttons and hinted fields. until polls for up to 30 seconds, approving any consent dialog
 * the TV shows and pumping the main looper between checks. Each test begins by marking the update
 * check as done.
 */
package ru.braririo.screen

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    private val host = System.getProperty("braririo.testHost")!!
    private val context = RuntimeEnvironment.getApplication()

    // The background update check is not due, so no test reaches for an update server.
    @Before
    fun updateCheckDone() {
        // commit writes synchronously, so the preferences are in place before any activity reads
        // them.
        context.getSharedPreferences("update-check", Context.MODE_PRIVATE).edit()
            .putLong("lastAttempt", System.currentTimeMillis()).putInt("checkedVersion", BuildConfig.VERSION_CODE).commit()
    }

    @Test
    fun pairsTvFromQrPhotoChecksLinkAndForgetsIt() = tv().use {
        val home = phone()
        // Renders the TV's pairing QR at 508 px as a lossless PNG, which is then served as a
        // picked photo.
        val png = ByteArrayOutputStream().also { PairingArtwork.qr(Pairing(host, code()), 508).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val photo = Uri.parse("content://photos/tv.png")
        shadowOf(context.contentResolver).registerInputStream(photo, ByteArrayInputStream(png.toByteArray()))
        home.button("QR-код ТВ с фото").performClick()
        // Delivers the photo URI as the result of the picker the button started.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
        until { "Телевизор подключён и сохранён." in home.texts() }
        val saved = DeviceStore(context, "televisions").list().single()
        // The saved id must begin with the code shown on the TV and keep the TV's host.
        assertTrue(saved.id.startsWith(code()) && saved.host == host)
        assertTrue("${saved.name} · $host" in home.texts())
        home.button("Проверить связь").performClick()
        // Checking the link must reach the TV and report its photo and video library.
        until { "Фото и видео\nБиблиотека доступна. Поддержка конкретного видео зависит от ТВ." in home.texts() }
        home.button("Забыть телевизор").performClick()
        // Forgetting removes the only saved TV, leaving the store empty.
        assertEquals(emptyList<SavedDevice>(), DeviceStore(context, "televisions").list())
    }

    @Test
    fun diagnosticsChecksSavedTvAndSavesReport() = tv().use {
        val home = phone()
        home.field("IP телевизора, например 192.168.1.20").setText(host)
        home.field("Код с экрана ТВ, 16 знаков").setText(code())
        home.button("Подключить по IP и коду").performClick()
        until { "Телевизор подключён и сохранён." in home.texts() }
        home.button("Диагностика").performClick()
        // The diagnostics screen is built from the intent the home screen started.
        val diagnostics = Robolectric.buildActivity(DiagnosticActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        diagnostics.button("Проверить подключение").performClick()
        until { diagnostics.texts().any { "ТВ доступен · TLS проверен" in it } }
        diagnostics.button("Сохранить технический отчёт").performClick()
        val file = Uri.parse("content://documents/report.json")
        // The report's bytes land in this buffer once the document picker result names the
        // registered URI.
        val report = ByteArrayOutputStream().also { shadowOf(context.contentResolver).registerOutputStream(file, it) }
        shadowOf(diagnostics).receiveResult(shadowOf(diagnostics).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        until { ShadowToast.getTextOfLatestToast() == "Отчёт сохранён" }
        // The saved JSON report carries the TV's version under tv.version.
        assertEquals("1.1.0", JSONObject(report.toString()).getJSONObject("tv").getString("version"))
    }

    @Test
    fun manualEntryRefusesBadIpBadCodeAndWrongPin() = tv().use {
        val home = phone()
        fun connect(ip: String, code: String) {
            home.field("IP телевизора, например 192.168.1.20").setText(ip)
            home.field("Код с экрана ТВ, 16 знаков").setText(code)
            home.button("Подключить по IP и коду").performClick()
        }
        // The empty IP is refused before any network call, so the message is checked at once
        // without until.
        connect("", code())
        assertTrue("Введите IPv4 телевизора" in home.texts())
        // A 5-character code fails the local format check.
        connect(host, "12345")
        assertTrue("Код состоит из 16 знаков 0–9 и A–F" in home.texts())
        // Reversing the code keeps 16 characters of 0–9 and A–F, so it passes the format check and
        // only the TV can refuse it.
        connect(host, code().reversed())
        until { "Код телевизора изменился или введён неверно. Отсканируйте QR-код заново" in home.texts() }
        // No failed attempt may leave a saved TV.
        assertEquals(0, DeviceStore(context, "televisions").list().size)
    }

    @Test
    fun discoveryIgnoresServiceWithoutTvId() {
        val home = phone()
        home.button("Найти телевизоры в сети").performClick()
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
        val listener = nsd.getDiscoveryListeners(DeviceDiscovery.TYPE)!!.single()
        // A 64-character id: "AB12CD" plus 58 zeros.
        val id = "AB12CD" + "0".repeat(58)
        // Each service is found, resolved and then drained from the main looper, first one with
        // the short id "12345" and then one with the full id.
        listOf("12345", id).forEach { value ->
            val info = NsdServiceInfo().apply {
                serviceName = "BRARIRIO-$value"; serviceType = DeviceDiscovery.TYPE; port = 48733
                setAttribute("id", value); setHost(InetAddress.getByName(this@PhoneTest.host))
            }
            listener.onServiceFound(info)
            idle()
            nsd.getResolveListeners(info)!!.single().onServiceResolved(info)
            idle()
        }
        // Only the service with the 64-character id is listed, labelled with its leading AB12CD
        // and the host.
        assertEquals(listOf("Телевизор AB12CD · $host"), home.texts().filter { it.startsWith("Телевизор ") })
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp-night-xhdpi")
    fun nightHomeTextReadsOnStoredPalette() {
        AppTheme.save(context, PalettePreference.MINT)
        // A saved TV makes the home screen show the saved-TV label and a button for it.
        DeviceStore(context, "televisions").save(SavedDevice("A".repeat(64), "Гостиная", host))
        val home = phone()
        val root = home.window.decorView
        // Draws the whole window into a bitmap so background pixels can be sampled under each
        // view.
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // The text colour against the pixel drawn at (x, y) of the view, a point of its padding.
        fun contrast(text: TextView, x: Int, y: Int) = IntArray(2).also(text::getLocationInWindow)
            .let { listOf(text.currentTextColor, screen.getPixel(it[0] + x, it[1] + y)) }.map { Color.luminance(it) + 0.05 }.sorted().let { it[1] / it[0] }
        val label = views(root).filterIsInstance<TextView>().first { it.text == "Сохранённые телевизоры" }
        val button = home.button("Гостиная · $host")
        // Both points sit in padding, where no glyph covers the background; 4.5 is the lowest
        // ratio accepted.
        assertTrue(contrast(label, 1, 1) >= 4.5 && contrast(button, button.paddingStart / 2, button.height / 2) >= 4.5)
    }

    // The TV role of MainActivity with its servers; a consent it shows is allowed while the test waits.
    private var tv: MainActivity? = null

    private fun tv(): Closeable {
        // The "television" qualifier makes MainActivity start in its TV role.
        RuntimeEnvironment.setQualifiers("television")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        tv = controller.get()
        // Ready once port 48733 accepts a plain socket and the pairing code is on screen.
        until { runCatching { Socket(host, 48733).close() }.isSuccess && code().isNotEmpty() }
        // Replaces the qualifiers so the phone activities built afterwards do not carry
        // "television".
        RuntimeEnvironment.setQualifiers("notnight")
        return Closeable { tv = null; controller.pause().stop().destroy() }
    }

    // The code the TV shows under its pairing QR.
    private fun code() = Regex("Код: ([0-9A-F ]+)").find(tv!!.window.decorView.findViewWithTag<TextView>("tv_pairing").text)
        ?.groupValues?.get(1)?.replace(" ", "").orEmpty()

    /**
     * Drains the main looper once the activity is set up.
     */
    private fun phone(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun until(done: () -> Boolean) {
        // Wall-clock limit of 30 seconds; check throws IllegalStateException when it passes.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            // Approves any consent dialog the TV raises, so a pairing waiting on it can finish.
            tv?.consentDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
            idle(); Thread.sleep(20)
        }
    }

    /**
     * Depth-first list of a view and all its descendants, parent before children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun Activity.texts() = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Picks the first matching view and throws NoSuchElementException when none matches.
     */
    private fun Activity.button(text: String) = views(window.decorView).filterIsInstance<Button>().first { it.text == text }
    private fun Activity.field(hint: String) = views(window.decorView).filterIsInstance<EditText>().first { it.hint == hint }
}
