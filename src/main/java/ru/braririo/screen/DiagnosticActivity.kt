/*
 * Runs a connection check against a saved TV and shows the result next to a local device report.
 * On open and at the start of each check, DiagnosticReport rebuilds the local report. diagnose
 * then sends a status request on a worker thread and merges the TV's JSON reply, or the
 * exception's class name, into a copy of that report. The volatile socket and stopped fields are
 * shared between the worker and onDestroy, so that destroying the screen closes an open connection
 * and stops any further UI updates. The save action writes whatever report is current as indented
 * JSON through a document picker.
 */
package ru.braririo.screen

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.json.JSONObject

class DiagnosticActivity : ThemedActivity() {
    private lateinit var choice: Spinner
    private lateinit var results: TextView

    private lateinit var check: Button

    /**
     * Replaced only on the UI thread, and only after a check finishes; the save action serializes
     * this object.
     */
    private var report = JSONObject()

    /**
     * Indexes line up with spinner positions; with no saved TVs, the spinner shows a single
     * placeholder entry instead.
     */
    private var devices: List<SavedDevice> = emptyList()

    /**
     * Written by the worker thread and read by onDestroy, so writes must be visible across
     * threads.
     */
    @Volatile

    private var socket: SSLSocket? = null

    /**
     * Set once by onDestroy. Workers check it before closing a new socket and before touching
     * views.
     */
    @Volatile

    private var stopped = false



    override fun onCreate(state: Bundle?) {

        super.onCreate(state)

        val page = PageLayout(this, "Диагностика") { finish() }; setContentView(page.root)

        devices = DeviceStore(this, "televisions").list()

        choice = Spinner(this).apply { contentDescription = "Телевизор для диагностики"; adapter = ArrayAdapter(this@DiagnosticActivity, android.R.layout.simple_spinner_dropdown_item, devices.map(SavedDevice::name).ifEmpty { listOf("Нет сохранённых ТВ") }) }

        page.body.addView(choice)

        results = page.label("")

        check = page.action("Проверить подключение", R.drawable.ui_refresh_cw) { diagnose() }

        // Request code 10 is matched in onActivityResult.
        page.action("Сохранить технический отчёт", R.drawable.ui_download) { startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json").putExtra(Intent.EXTRA_TITLE, "BRARIRIO-diagnostics.json"), 10) }

        report = DiagnosticReport.local(this); results.text = DiagnosticReport.readable(report)

    }



    private fun diagnose() {

        // The button stays disabled while a worker runs, so a repeated tap cannot start a second
        // check.
        if (!check.isEnabled) return

        report = DiagnosticReport.local(this); results.text = DiagnosticReport.readable(report) + "\n\nПроверка ТВ… Подтвердите запрос на ТВ, если он появится."; check.isEnabled = false

        // With no saved TVs, position 0 is the placeholder and getOrNull returns null, so the
        // button is re-enabled and nothing starts.
        val device = devices.getOrNull(choice.selectedItemPosition) ?: run { results.append("\nСначала сохраните ТВ через QR или подключение."); check.isEnabled = true; return }

        // Copied by reserializing, so the worker fills its own object while report stays untouched
        // until the UI thread swaps it in.
        val next = JSONObject(report.toString())

        thread(name = "braririo-diagnostics") {

            val started = SystemClock.elapsedRealtime()

            val text = try {

                // Keep the socket so onDestroy can close it; close at once if the screen is already gone
                val response = TvLink.connect(this, device, opened = { socket = it; if (stopped) it.close() }).use { link ->

                    link.output.writeInt(ContentWire.STATUS); link.output.flush()

                    // The reply is a single UTF string parsed as JSON; malformed text throws and
                    // takes the error branch below.
                    JSONObject(link.input.readUTF())

                }

                // The time is measured from thread start, so it includes connecting and the
                // handshake, not just the status exchange.
                next.put("tv", response).put("connectionMs", SystemClock.elapsedRealtime() - started)

                "ТВ доступен · TLS проверен\nВерсия ТВ: ${response.optString("version")}\nРежим: ${response.optString("mode", "idle")}" + if (response.optString("version") == "1.1.0") "" else "\nВерсии различаются. Проверьте обновления на обоих устройствах."

            } catch (error: Exception) {

                // Only the exception's class name goes into the report, not its message.
                next.put("connectionError", error.javaClass.simpleName)

                ConnectionErrors.message(error, ConnectionStage.CONNECT) + "\nДля холста и медиа обновите ТВ до 0.6.0. При смене IP используйте поиск ТВ."

            } finally {

                // Cleared so onDestroy never closes a socket from a finished check.
                socket = null

            }

            // Skipped after onDestroy, so the button stays disabled and the report is not
            // replaced.
            runOnUiThread { if (!stopped) { report = next; results.text = DiagnosticReport.readable(report) + "\n\n" + text; check.isEnabled = true } }

        }

    }



    @Deprecated("Framework result")

    override fun onActivityResult(code: Int, result: Int, data: Intent?) {

        super.onActivityResult(code, result, data)

        if (code == 10 && result == RESULT_OK) data?.data?.let { uri ->

            val value = report.toString(2)

            thread {

                // Mode "wt" truncates the file, so a shorter report leaves no old tail. A null
                // stream throws inside runCatching and shows the failure toast.
                val saved = runCatching { contentResolver.openOutputStream(uri, "wt")!!.bufferedWriter().use { it.write(value) } }.isSuccess

                runOnUiThread { if (!stopped) Toast.makeText(this, if (saved) "Отчёт сохранён" else "Не удалось сохранить отчёт", Toast.LENGTH_LONG).show() }

            }

        }

    }



    /**
     * Closing the socket makes a blocked read throw, which ends the worker through its catch
     * branch.
     */
    override fun onDestroy() { stopped = true; runCatching { socket?.close() }; super.onDestroy() }

}
