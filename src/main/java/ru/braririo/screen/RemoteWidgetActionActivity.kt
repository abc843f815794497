/*
 * Handles a widget tap: it opens configuration when the widget has no saved television, forwards
 * "remote" to the remote screen, and for "toggle" or "next" sends one command to the TV over an
 * SSL socket on a background thread while a progress dialog is shown. The worker first asks the
 * player for its status, builds the command from that state, and posts the outcome to the main
 * thread. There the message is stored as the widget status and the widget is redrawn. A
 * process-wide busy flag allows one command at a time, and cancel() or the 16-second timeout
 * closes the socket and marks the run cancelled so late results are dropped.
 */
package ru.braririo.screen

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.json.JSONObject

/** Короткоживущий execution path, который публикует видимый результат команды или понятную ошибку. */
class RemoteWidgetActionActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private var dialog: AlertDialog? = null
    /**
     * True only for the instance that won the busy flag, so onDestroy of a rejected duplicate
     * never clears another instance's claim.
     */
    private var ownsBusy = false
    /**
     * Written by cancel() on the main thread and read by the worker, and socket is written the
     * other way round, hence volatile.
     */
    @Volatile private var cancelled = false
    @Volatile private var socket: SSLSocket? = null
    /**
     * cancel() runs first so the worker's posted result sees cancelled and is ignored instead of
     * replacing the failure dialog.
     */
    private val timeout = Runnable {
        cancel(); showFailure("Телевизор не ответил. Проверьте общую Wi-Fi сеть и откройте ВЕДРО на ТВ.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(if (AppTheme.dark(this)) R.style.RemoteWidgetDarkActionTheme else R.style.RemoteWidgetActionTheme)
        super.onCreate(savedInstanceState)
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val action = intent.getStringExtra("widgetAction").orEmpty()
        val tvId = RemoteWidgetStore(this).television(widgetId)
        val device = DeviceStore(this, "televisions").list().firstOrNull { it.id == tvId }
        // Also catches a missing widget id extra, which defaults to INVALID_APPWIDGET_ID.
        if (device == null || widgetId <= AppWidgetManager.INVALID_APPWIDGET_ID) {
            startActivity(Intent(this, RemoteWidgetConfigureActivity::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)); finish(); return
        }
        if (action == "remote") {
            startActivity(Intent(this, RemoteActivity::class.java).putExtra("tvId", device.id)
                .putExtra("ru.braririo.screen.CONNECT_REMOTE", device.bluetooth.isNotEmpty())
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            finish(); return
        }
        // Any other action, including a missing extra, closes without doing anything.
        if (action !in setOf("toggle", "next")) { finish(); return }
        // Only one command runs per process; a second tap while one is running shows a toast and
        // does not touch the flag.
        if (!busy.compareAndSet(false, true)) {
            Toast.makeText(this, "Предыдущее действие ещё выполняется", Toast.LENGTH_SHORT).show(); finish(); return
        }
        ownsBusy = true
        val builder = AlertDialog.Builder(this).setTitle(device.name).setMessage("Отправляем команду…")
            .setNegativeButton("Отмена") { _, _ -> cancel(); finish() }
            .setOnCancelListener { cancel(); finish() }
        dialog = showThemed(builder)
        // Longer than the link's 7-second read timeout, so a stalled read normally fails inside
        // the worker first; this catches a slow connect or two slow reads in a row.
        main.postDelayed(timeout, 16_000)
        thread(name = "braririo-widget-command") {
            val result = runCatching {
                require(device.host.isNotEmpty()) { "Подключите ТВ по Wi-Fi в приложении" }
                // The socket is handed over as soon as it exists so cancel() can close it
                // mid-connect; if cancel already ran, it is closed here.
                TvLink.connect(applicationContext, device, true) { created ->
                    socket = created; if (cancelled) created.close()
                }.use { link ->
                    check(!cancelled) { "Действие отменено" }
                    link.socket.soTimeout = 7_000
                    check(link.remembered) { "Разрешите доверие этому телефону на ТВ через приложение" }
                    // The player state from status (an empty object when absent) is what
                    // RemoteWidgetAction.command uses to build the second request.
                    val status = link.contentCommand(JSONObject().put("action", "status"))
                    check(status.optBoolean("ok")) { status.optString("message", "Плеер недоступен") }
                    val state = status.optJSONObject("state")?.optJSONObject("player") ?: JSONObject()
                    check(!cancelled) { "Действие отменено" }
                    val response = link.contentCommand(RemoteWidgetAction.command(action, state))
                    check(response.optBoolean("ok")) { response.optString("message", "Не удалось выполнить команду") }
                    response.optString("message").ifBlank { "Готово" }
                }
            }
            main.post {
                // A cancelled or closing activity drops the result, so the widget status is left
                // as set by the failure path or unchanged.
                if (cancelled || isDestroyed || isFinishing) return@post
                main.removeCallbacks(timeout)
                result.onSuccess { message ->
                    RemoteWidgetStore(this).status(widgetId, message)
                    RemoteWidgetProvider.update(this, widgetId)
                    dialog?.setMessage(message)
                    // The delay keeps the result message visible briefly before closing.
                    main.postDelayed({ finish() }, 700)
                }.onFailure { showFailure(it.message ?: "Не удалось связаться с ТВ") }
            }
        }
    }

    private fun cancel() {
        cancelled = true
        // close() may throw on a half-open socket; the error is ignored because the run is being
        // abandoned.
        runCatching { socket?.close() }
        socket = null
        main.removeCallbacks(timeout)
    }

    private fun showFailure(message: String) {
        // Nothing is saved or shown once the activity is going away.
        if (isDestroyed || isFinishing) return
        main.removeCallbacks(timeout)
        RemoteWidgetStore(this).status(widgetId, message)
        RemoteWidgetProvider.update(this, widgetId)
        dialog?.dismiss()
        val builder = AlertDialog.Builder(this).setTitle("Команда не выполнена").setMessage(message)
            .setNegativeButton("Закрыть") { _, _ -> finish() }
            .setPositiveButton("Открыть плеер") { _, _ ->
                startActivity(Intent(this, MediaActivity::class.java)
                    .putExtra("ru.braririo.screen.SELECTED_TV_ID", RemoteWidgetStore(this).television(widgetId)))
                finish()
            }
            .setOnCancelListener { finish() }
        dialog = showThemed(builder)
    }

    override fun onDestroy() {
        cancel(); main.removeCallbacksAndMessages(null); dialog?.dismiss()
        // Releases the flag only if this instance acquired it in onCreate.
        if (ownsBusy) busy.set(false)
        super.onDestroy()
    }

    /**
     * Shared by every instance in the process.
     */
    companion object { private val busy = AtomicBoolean(false) }
}
