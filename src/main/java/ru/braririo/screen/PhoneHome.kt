/*
 * Builds the phone's main page and handles each of its actions. render() redraws the saved-TV list
 * and the capability notes from DeviceStore, and chosen() refreshes the selection before a screen
 * for that TV opens. A TV can be added through a network scan, the IP and code fields, or a QR
 * photo handled in result(); each way ends in connect(). Both connect() and check() go through
 * withLink(), which talks to the TV on a worker thread and then returns to the UI thread. close()
 * sets the closed flag, so late callbacks leave the views alone, and it can cut a link that is
 * still waiting. build() must run first, because the views are lateinit.
 */
package ru.braririo.screen

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.security.cert.X509Certificate
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

// The phone home: saved TVs, finding and adding a TV, the link check and the screens for the chosen TV.
internal class PhoneHome(private val activity: MainActivity) {
    /**
     * Re-read on every render() and chosen(), so the store, not the fields here, holds the current
     * list of TVs.
     */
    private val store = DeviceStore(activity, "televisions")
    private lateinit var page: PageLayout
    private lateinit var status: TextView
    private lateinit var devices: LinearLayout
    private lateinit var items: LinearLayout
    private lateinit var found: LinearLayout
    private lateinit var ip: EditText
    private lateinit var code: EditText
    /**
     * Can be a stale copy; chosen() replaces it with the stored record of the same id.
     */
    private var selected: SavedDevice? = null
    /**
     * Kept so that a new scan or close() can stop the running one; it is cleared when the scan
     * finishes.
     */
    private var discovery: DeviceDiscovery? = null
    /**
     * Set only while an update check runs, so close() can cancel it.
     */
    private var update: UpdateClient? = null

    /**
     * Written by the link thread once the handshake is done and cleared in its finally block;
     * volatile so close() on the UI thread sees it and can close it.
     */
    @Volatile private var socket: SSLSocket? = null

    /**
     * Volatile because the link and QR threads read it as well as the UI thread.
     */
    @Volatile private var closed = false

    fun build() {
        AppTheme.refreshWindow(activity, activity.window)
        // Applies the window theme again before every frame; returning true lets the frame draw.
        activity.window.decorView.viewTreeObserver.addOnPreDrawListener { AppTheme.refreshWindow(activity, activity.window); true }
        page = PageLayout(activity, "ВЕДРО Экран") { activity.finish() }
        activity.setContentView(page.root)
        status = page.label("Выберите телевизор или добавьте новый.")
        page.label("Сохранённые телевизоры")
        // devices holds one button per saved TV, and items holds the capability notes under it.
        devices = section()
        items = section()
        page.action("Проверить связь", R.drawable.ui_refresh_cw) { check() }
        // The connect flag is true only when the saved TV has a Bluetooth address.
        page.action("Пульт", R.drawable.ui_tv_remote) { chosen()?.let { open(Intent(activity, RemoteActivity::class.java).putExtra("tvId", it.id).putExtra("ru.braririo.screen.CONNECT_REMOTE", it.bluetooth.isNotEmpty())) } }
        page.action("Фото и видео", R.drawable.ui_play) { chosen()?.let { open(Intent(activity, MediaActivity::class.java).putExtra("ru.braririo.screen.SELECTED_TV_ID", it.id)) } }
        page.action("Экран телефона", R.drawable.ui_cast) { screen() }
        page.action("Версии телефона и ТВ", R.drawable.ui_info) { chosen()?.let { open(Intent(activity, PairVersionActivity::class.java).putExtra(PairVersionActivity.EXTRA_TV_ID, it.id).putExtra(PairVersionActivity.EXTRA_TV_HOST, it.host)) } }
        page.action("Диагностика", R.drawable.ui_settings_2) { open(Intent(activity, DiagnosticActivity::class.java)) }
        // render() afterwards moves the selection to the first TV still saved.
        page.action("Забыть телевизор", R.drawable.ui_trash) { chosen()?.let { store.remove(it.id); status.text = "${it.name} удалён из списка"; render() } }
        page.label("Добавить телевизор")
        page.action("Найти телевизоры в сети", R.drawable.ui_monitor) { scan() }
        found = section()
        ip = field("IP телевизора, например 192.168.1.20")
        code = field("Код с экрана ТВ, 16 знаков")
        page.action("Подключить по IP и коду", R.drawable.ui_plus) { manual() }
        // The picked image comes back through result() under the request code QR.
        page.action("QR-код ТВ с фото", R.drawable.ui_qr_code) { activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), QR) }
        page.label("Оформление")
        palette()
        render()
        checkUpdates()
    }

    fun result(requestCode: Int, resultCode: Int, data: Intent?) {
        // Session.result sees every result first and consumes its own. Otherwise only a successful
        // QR pick goes on.
        if (Session.result(activity, requestCode, resultCode, data) || requestCode != QR || resultCode != Activity.RESULT_OK) return
        val uri = data?.data ?: return
        status.text = "Чтение QR-кода…"
        thread(name = "braririo-qr") {
            val pairing = runCatching {
                // A null stream throws inside runCatching. A bitmap that cannot be decoded, or a
                // photo with no QR code, ends as an IllegalArgumentException whose message is
                // shown.
                val link = activity.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
                    ?.let(PairingArtwork::decode) ?: throw IllegalArgumentException("На фото не найден QR-код")
                Pairing.parse(link)
            }
            activity.runOnUiThread {
                // The scanned code becomes the device id, and the name is a placeholder until the
                // TV is saved.
                if (!closed) pairing.onSuccess { connect(SavedDevice(it.code, "Телевизор", it.host)) }.onFailure { status.text = it.message }
            }
        }
    }

    fun close() {
        // Set before the other steps, so UI callbacks already queued by worker threads drop their
        // results.
        closed = true
        discovery?.close(); update?.cancel()
        // Closing the socket makes the link thread's blocking wait fail. A failure to close is
        // ignored.
        runCatching { socket?.close() }
    }

    private fun section() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; page.body.addView(this) }

    private fun field(hint: String) = EditText(activity).apply { this.hint = hint; setSingleLine(); setTextColor(UiControls.ink); page.body.addView(this) }

    private fun open(intent: Intent) = activity.startActivity(intent)

    // The selection survives a re-render by id; a forgotten TV passes the choice to the newest saved one.
    private fun render() {
        val saved = store.list()
        // Example: saved [A, B] with B selected keeps B. If B was forgotten, the selection falls
        // to A. An empty store gives null.
        selected = saved.firstOrNull { it.id == selected?.id } ?: saved.firstOrNull()
        devices.removeAllViews()
        if (saved.isEmpty()) devices.addView(TextView(activity).apply { text = "Пока нет. Найдите ТВ в сети или добавьте его по IP, коду или QR."; setTextColor(UiControls.ink) })
        saved.forEach { device ->
            devices.addView(UiControls.button(activity, "${device.name} · ${device.host}", R.drawable.ui_monitor, device.id == selected?.id) {
                selected = device; render()
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = page.dp(8) })
        }
        // No TV answer exists yet, so describe() gets null in place of a status.
        show(PhoneCapabilities.describe(null, selected?.bluetooth?.isNotEmpty() == true, bluetoothConnected()))
    }

    private fun show(list: List<PhoneCapabilities.Item>) {
        items.removeAllViews()
        list.forEach { item -> items.addView(TextView(activity).apply { text = "${item.title}\n${item.description}"; textSize = 14f; setTextColor(UiControls.ink); setPadding(0, page.dp(8), 0, 0) }) }
    }

    // Read again by id, so what another screen saved since (the remote's Bluetooth TV) is passed on.
    private fun chosen(): SavedDevice? {
        // If the TV is no longer in the store, the copy already held is kept.
        selected = selected?.let { current -> store.list().firstOrNull { it.id == current.id } ?: current }
        if (selected == null) status.text = "Сначала выберите или добавьте телевизор."
        return selected
    }

    /**
     * Any exception from the Bluetooth query, such as a missing permission, counts as not
     * connected.
     */
    private fun bluetoothConnected() = runCatching {
        activity.getSystemService(BluetoothManager::class.java)?.adapter?.getProfileConnectionState(BluetoothProfile.HID_DEVICE) == BluetoothProfile.STATE_CONNECTED
    }.getOrDefault(false)

    private fun scan() {
        // The previous scan is stopped and its buttons removed, so two scans never mix their
        // results.
        discovery?.close(); found.removeAllViews()
        status.text = "Поиск телевизоров в сети…"
        discovery = DeviceDiscovery(activity).also {
            // The first lambda runs for each TV found; the trailing one runs when the scan ends.
            it.scan({ device ->
                found.addView(UiControls.button(activity, "${device.name} · ${device.host}", R.drawable.ui_plus) { connect(device) },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = page.dp(8) })
            }) {
                discovery = null
                status.text = if (found.childCount == 0) "Телевизоры не найдены. Откройте ВЕДРО Экран на ТВ или введите IP и код." else "Выберите найденный телевизор."
            }
        }
    }

    private fun manual() {
        // The IP is checked by Wire.localIpv4 and the code by Wire.normalizeCode. The message of
        // any failure is shown, and nothing connects.
        val device = runCatching { Wire.localIpv4(ip.text.toString()).let { SavedDevice(Wire.normalizeCode(code.text.toString()), "Телевизор", it) } }
            .getOrElse { status.text = it.message; return }
        connect(device)
    }

    private fun connect(device: SavedDevice) {
        status.text = "Подключение к ${device.host}… Подтвердите запрос на телевизоре."
        // The block's result is the fingerprint of the TV's first peer certificate, and it comes
        // back as id.
        withLink(device, { LocalTls.fingerprint(it.socket.session.peerCertificates.first() as X509Certificate) }) { id, error ->
            // TvLink has saved the TV under its full id.
            if (id != null) selected = store.list().firstOrNull { it.id == id }
            status.text = error ?: "Телевизор подключён и сохранён."
            render()
        }
    }

    private fun check() {
        val device = chosen() ?: return
        status.text = "Проверка связи с ${device.name}… Подтвердите запрос на ТВ, если он появится."
        withLink(device, TvLink::status) { value, error ->
            status.text = error ?: "${device.name}: связь есть, версия ТВ ${value?.optString("version")}"
            // Unlike render(), this passes the TV's own status, so the notes reflect what the TV
            // reported.
            show(PhoneCapabilities.describe(value, device.bluetooth.isNotEmpty(), bluetoothConnected()))
        }
    }

    // Once the TLS handshake is done (opened) only the TV's answer is awaited, so a timeout from then on is the approval's.
    private fun <T> withLink(device: SavedDevice, block: (TvLink) -> T, done: (T?, String?) -> Unit) {
        thread(name = "braririo-tv-link") {
            // The stage lets ConnectionErrors.message tell a failure before the handshake from one
            // while waiting for approval on the TV.
            var stage = ConnectionStage.CONNECT
            val result = try {
                // A close() that came during the handshake is honoured here by closing the new
                // socket at once; use closes the link after the block.
                TvLink.connect(activity, device, opened = { socket = it; stage = ConnectionStage.TV_APPROVAL; if (closed) it.close() }).use { block(it) to null }
            } catch (error: Exception) {
                null to ConnectionErrors.message(error, stage)
            } finally {
                // Cleared on every outcome, so close() never touches a finished socket.
                socket = null
            }
            // Results are delivered on the UI thread, and only while the page is open.
            activity.runOnUiThread { if (!closed) done(result.first, result.second) }
        }
    }

    private fun screen() {
        // The same action starts and stops screen sharing.
        if (Session.running) { Session.stop(); status.text = "Показ экрана остановлен."; return }
        val device = chosen() ?: return
        // Session may report from any thread, so each text is moved to the UI thread.
        Session.request(activity, device) { text -> activity.runOnUiThread { if (!closed) status.text = text } }
    }

    private fun palette() {
        val current = AppTheme.palettePreference(activity)
        page.body.addView(Spinner(activity).apply {
            contentDescription = "Цвета оформления"
            background = PaletteSpinnerBackground(activity)
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, PalettePreference.entries.map { it.title })
            setSelection(current.ordinal)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The Spinner also reports its first selection, and this check keeps that from
                    // saving and recreating in a loop.
                    if (position == current.ordinal) return
                    AppTheme.save(activity, PalettePreference.entries[position])
                    // Recreating the activity redraws everything in the new palette.
                    activity.recreate()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }, LinearLayout.LayoutParams(-1, page.dp(48)))
    }

    // Due at first start, after an app update, or six hours after the last attempt; a newer phone release is offered.
    private fun checkUpdates() {
        val preferences = activity.getSharedPreferences("update-check", Context.MODE_PRIVATE)
        val client = UpdateClient(activity.applicationContext)
        val installed = client.currentCode().toInt()
        val now = System.currentTimeMillis()
        // With nothing stored, lastAttempt and checkedVersion read as 0, which is the first-start
        // case.
        if (!UpdateSchedule.due(now, preferences.getLong("lastAttempt", 0), preferences.getInt("checkedVersion", 0), installed)) return
        // The attempt is recorded before the network call, so a failed check also waits for the
        // next due time.
        preferences.edit().putLong("lastAttempt", now).putInt("checkedVersion", installed).apply()
        update = client
        thread(name = "braririo-update-check") {
            // Any failure, or a missing "phone" entry, gives null, and no dialog appears.
            val phone = runCatching { client.checkPair()["phone"] }.getOrNull()
            activity.runOnUiThread {
                update = null
                // Only a strictly higher versionCode than the installed one is offered.
                if (closed || phone == null || phone.versionCode <= installed) return@runOnUiThread
                showThemed(AlertDialog.Builder(activity).setTitle("Доступно обновление")
                    .setMessage("ВЕДРО Экран ${phone.versionName} для телефона.\n\n${phone.notes}")
                    .setPositiveButton("Обновить") { _, _ -> open(Intent(activity, UpdateActivity::class.java)) }
                    .setNegativeButton("Позже", null))
            }
        }
    }

    /**
     * Request code that marks a QR photo pick in result().
     */
    companion object { private const val QR = 21 }
}
