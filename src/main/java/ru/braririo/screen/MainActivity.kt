package ru.braririo.screen

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.Closeable
import java.util.concurrent.FutureTask
import org.json.JSONObject

// Лаунчер: на телевизоре — домашний экран ТВ с приёмником, каналом медиа, плеером и расписаниями; на телефоне — PhoneHome.
class MainActivity : Activity() {
    var consentDialog: AlertDialog? = null
    private var phone: PhoneHome? = null
    private val main = Handler(Looper.getMainLooper())
    private lateinit var viewer: ContentViewer
    private lateinit var home: View
    private lateinit var poster: ImageView
    private lateinit var pairingText: TextView
    private lateinit var status: TextView
    private lateinit var streamInfo: TextView
    private lateinit var helpStatus: TextView
    private var monitor: TvNetworkMonitor? = null
    private var server: ContentServer? = null
    private var receiver: Receiver? = null
    private var engine: ContentScheduleEngine? = null
    private var help: HelpServer? = null
    private var host: String? = null
    private var code: String? = null
    private var streaming = false

    // Starts are honoured up to 30 s late (START_GRACE), so a 20 s period never misses one and stays
    // well inside the 90 s gap the engine accepts.
    private val tick = object : Runnable {
        override fun run() {
            engine?.tick()
            server?.failure?.let { status.text = it }
            main.postDelayed(this, 20_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) buildTv()
        else phone = PhoneHome(this).also { it.build() }
    }

    private fun buildTv() {
        AppTheme.refreshWindow(this, window)
        fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
        val library = ContentLibrary.get(this)
        val video = SurfaceView(this)
        viewer = ContentViewer(this, { engine?.manualOverride() }) { home.requestFocus() }
        viewer.addView(TvPlaybackBadge(this, "Вернуться на главный экран") { viewer.clear(); home.requestFocus() },
            FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
        poster = ImageView(this).apply {
            adjustViewBounds = true; isFocusable = true; background = TvHomeStyle.qrBackground(this@MainActivity)
            contentDescription = "QR-код для подключения телефона"; tag = "tv_qr"; setPadding(dp(6), dp(6), dp(6), dp(6)); setOnClickListener { showQr() }
        }
        pairingText = TvHomeStyle.text(this, "", 15f).apply { tag = "tv_pairing" }
        status = TvHomeStyle.text(this, "Запуск приёмника…", 15f).apply { tag = "tv_status" }
        helpStatus = TvHomeStyle.text(this, "", 15f).apply { visibility = View.GONE; tag = "tv_help_status" }
        streamInfo = TextView(this).apply { setTextColor(Color.WHITE); setShadowLayer(4f, 0f, 0f, Color.BLACK); visibility = View.GONE; setPadding(dp(16), dp(12), dp(16), dp(12)) }
        val left = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        left.addView(TvHomeStyle.text(this, "ВЕДРО Экран", 28f, true), LayoutParams(-1, -2).apply { bottomMargin = dp(16) })
        left.addView(poster, LayoutParams(dp(240), -2))
        listOf(pairingText, status).forEach { left.addView(it, LayoutParams(-1, -2).apply { topMargin = dp(12) }) }
        val right = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun add(view: View) = right.addView(view, LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
        add(TvHomeStyle.action(this, "Подключить устройство", R.drawable.ui_cast, true) { TvUi.connect(this, ::showQr, MainActivityInternetOptions(this)) }.apply { tag = "tv_connect" })
        add(TvResumeCard(this, {
            library.resumeStatus().let { saved -> saved.optString("mediaId").let { id -> TvResumeEntry.from(saved, library.item(id), runCatching { library.mediaFile(id) }.isSuccess) } }
        }, { entry -> executeContentCommand(entry.command()).takeUnless { it.optBoolean("ok") }?.let { Toast.makeText(this, it.optString("message"), Toast.LENGTH_LONG).show() } }))
        add(TvHomeStyle.action(this, "Библиотека", R.drawable.ui_play) { showContentLibrary() }.apply { tag = "tv_library" })
        add(TvHomeStyle.action(this, "Расписания показа", R.drawable.ui_refresh_cw) { showSchedules() }.apply { tag = "tv_schedules" })
        add(TvUi.FavoritePanel(this, MainActivityFavoriteCommands(this)))
        add(TvHomeStyle.action(this, "Помощь с ПК", R.drawable.ui_monitor) { startHelp() }.apply { tag = "tv_help" })
        add(helpStatus)
        add(TvUi.capabilities(this) { TvDeviceSupport.snapshot(this, null) })
        val row = LinearLayout(this).apply { setPadding(dp(32), dp(24), dp(32), dp(24)) }
        row.addView(left, LayoutParams(dp(260), -2).apply { marginEnd = dp(32) })
        row.addView(right, LayoutParams(0, -2, 1f))
        home = ScrollView(this).apply { background = BrandBackground(this@MainActivity); isFillViewport = true; addView(row) }
        setContentView(FrameLayout(this).apply {
            listOf(video, home, viewer, streamInfo).forEach { addView(it, FrameLayout.LayoutParams(-1, -1)) }
        })
        showPairing()
        monitor = TvNetworkMonitor(this) { addresses -> host = addresses.firstOrNull()?.address; showPairing() }.also { it.start() }
        engine = ContentScheduleEngine(library.schedules, { streaming || viewer.mode != "idle" }, { library.playlist(it) != null },
            { viewer.executeContent(JSONObject().put("action", "favorite-play").put("playlistId", it.playlistId).put("pictureMode", it.pictureMode).put("startFromBeginning", true)).optBoolean("ok") },
            { viewer.playbackStatus().getJSONObject("player").optString("playlistId") == it.playlistId }, { viewer.clear() })
        server = ContentServer(this, MainActivityPhoneRequest(this), { strokes -> runOnUiThread { viewer.showInk(strokes) } },
            { file, type -> runOnUiThread { viewer.showMedia(file, type) } },
            { op, delta -> runOnUiThread { when (op) { ContentWire.PAUSE -> viewer.pause(); ContentWire.PLAY -> viewer.play(); ContentWire.CLEAR -> viewer.clear(); else -> viewer.seek(delta) } } },
            MainActivityServerSnapshot(this), MainActivityServerCommands(this), MainActivityNearbyComputerRequest(this)).also { it.start() }
        receiver = Receiver(DeviceStore(this, "phones"), { video.holder.surface?.takeIf { it.isValid } },
            { value -> runOnUiThread { code = value; status.text = "Готов к подключению · TLS"; showPairing() } }, MainActivityPhoneRequest(this),
            { text -> runOnUiThread { status.text = text } },
            // The video surface lies under the home page; the page steps aside while a phone's screen plays.
            { width, _ -> runOnUiThread { streaming = width > 0; home.visibility = if (streaming) View.GONE else View.VISIBLE; streamInfo.visibility = if (streaming) View.VISIBLE else View.GONE } },
            { text -> runOnUiThread { streamInfo.text = text } }).also { it.start() }
    }

    private fun showPairing() {
        val pair = pairing()
        pairingText.text = when {
            code == null -> "Готовим код подключения…"
            host == null -> "Подключите ТВ к домашней сети Wi-Fi или Ethernet.\nКод: ${code!!.chunked(4).joinToString(" ")}"
            else -> "Сканируйте QR-код в ВЕДРО на телефоне или введите\nIP: $host\nКод: ${code!!.chunked(4).joinToString(" ")}"
        }
        poster.setImageBitmap(pair?.let { PairingArtwork.poster(this, it) })
    }

    private fun pairing(): Pairing? = host?.let { address -> code?.let { Pairing(address, it) } }

    private fun showQr() {
        val pair = pairing() ?: return Toast.makeText(this, "QR-код появится после подключения ТВ к домашней сети", Toast.LENGTH_LONG).show()
        showThemed(AlertDialog.Builder(this).setTitle("Сканируйте в ВЕДРО на телефоне")
            .setView(ImageView(this).apply { adjustViewBounds = true; setImageBitmap(PairingArtwork.qr(pair, 720)) }).setNegativeButton("Закрыть", null))
    }

    private fun showSchedules() {
        ContentScheduleDialog.show(this, ContentLibrary.get(this)::snapshot, MainActivityScheduleCommands(this))
    }

    private fun startHelp() {
        help?.close()
        lateinit var started: HelpServer
        started = HelpServer(MainActivityHelpSnapshot(this), { show -> runOnUiThread { viewer.panel(show) } }, { operator, answer ->
            runOnUiThread { consent("Помощь с ПК", "«$operator» просит доступ к этому ТВ на 10 минут: состояние и панель управления.", "Разрешить", null, "Запретить", null) { allowed, _ -> answer(allowed) } }
        }) { text -> runOnUiThread { helpStatus.text = "Код для ПК: ${started.code}\n$text" } }
        help = started
        started.start()
        helpStatus.text = "Код для ПК: ${started.code}"
        helpStatus.visibility = View.VISIBLE
    }

    // One consent at a time: a new request replaces the shown one, and closing a dialog without an answer refuses.
    private fun consent(
        title: String, message: String, allow: String, remember: String?, deny: String,
        focus: ((View, Button, AlertDialog, MainActivity) -> ViewTreeObserver.OnWindowFocusChangeListener)?,
        answer: (Boolean, Boolean) -> Unit,
    ): AlertDialog {
        consentDialog?.dismiss()
        var answered = false
        fun reply(allowed: Boolean, always: Boolean) { if (!answered) { answered = true; answer(allowed, always) } }
        val builder = AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(allow) { _, _ -> reply(true, false) }.setNegativeButton(deny) { _, _ -> reply(false, false) }
        if (remember != null) builder.setNeutralButton(remember) { _, _ -> reply(true, true) }
        val dialog = builder.setOnDismissListener { reply(false, false); if (consentDialog === it) consentDialog = null }.let(::showThemed)
        consentDialog = dialog
        main.postDelayed({ dialog.dismiss() }, 60_000)
        val decor = dialog.window!!.decorView
        if (focus != null) decor.viewTreeObserver.addOnWindowFocusChangeListener(focus(decor, dialog.getButton(AlertDialog.BUTTON_NEGATIVE), dialog, this))
        return dialog
    }

    fun executeContentCommand(command: JSONObject): JSONObject {
        if (Looper.myLooper() != Looper.getMainLooper()) return FutureTask { executeContentCommand(command) }.also { main.post(it) }.get()
        if (!command.optString("action").startsWith("schedule-")) return viewer.executeContent(command)
        val playlists = ContentLibrary.get(this).snapshot().getJSONArray("playlists")
        return ContentLibrary.get(this).schedules.execute(command, (0 until playlists.length()).map { playlists.getJSONObject(it).getString("id") }.toSet())
    }

    fun requestPhone(name: String, answer: (Boolean, Boolean) -> Unit) {
        runOnUiThread {
            consent("Подключить телефон?", "«$name» просит доступ к экрану ТВ.", "Разрешить", "Разрешить и запомнить", "Запретить", ::MainActivityRequestPhoneFirstWindowFocus, answer)
        }
    }

    fun requestNearbyComputer(name: String, code: String, answer: (Boolean, Boolean) -> Unit): Closeable {
        var dialog: AlertDialog? = null
        runOnUiThread {
            dialog = consent("Подключить компьютер?", "«$name»\nКод: $code\nНажмите «Да, подключить», только если на компьютере тот же код.",
                "Да, подключить", "Подключить и запомнить", "Нет", ::MainActivityRequestNearbyComputerFirstWindowFocus, answer)
        }
        return Closeable { runOnUiThread { dialog?.dismiss() } }
    }

    fun diagnosticSnapshot(): JSONObject = JSONObject().put("mode", viewer.mode).put("androidApi", Build.VERSION.SDK_INT)
        .put("deviceSupport", TvDeviceSupport.snapshot(this, null))

    override fun onStart() {
        super.onStart()
        engine?.let { it.open(); main.post(tick) }
    }

    override fun onStop() {
        main.removeCallbacks(tick)
        engine?.close()
        super.onStop()
    }

    @Deprecated("Activity result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        phone?.result(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (phone != null) Session.permitted(this, requestCode)
    }

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        consentDialog?.dismiss()
        help?.close()
        server?.close()
        receiver?.close()
        monitor?.close()
        phone?.close()
        super.onDestroy()
    }

    companion object {
        @JvmStatic fun buildTvInternetOptions(activity: MainActivity) {
            ContentRemoteUi(activity, activity.viewer::contentStatus, MainActivityRemoteCommands(activity)).show()
        }
    }
}
