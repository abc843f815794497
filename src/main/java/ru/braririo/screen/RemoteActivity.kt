/*
 * Builds a four-page remote (touchpad with a speed slider, on-screen keyboard, direction pad and
 * gamepad) and registers the phone as a Bluetooth HID device whose reports drive the chosen TV.
 * onCreate ends with bluetooth(), which may first ask for the connect permission and then opens
 * the HID profile proxy. profileListener registers the app, and callback reacts to registration
 * and connection changes. host is set only in ready(), which also enables or disables every input
 * view. send() fails whenever host is unset, so no view reaches the TV before a connection.
 * Keyboard keys wait in a queue drained on the main looper, while the other pages send reports
 * directly.
 */
package ru.braririo.screen

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothHidDeviceAppSdpSettings
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/** Touchpad, keyboard, TV joystick and gamepad sent to the TV as one Bluetooth HID device. */
class RemoteActivity : ThemedActivity() {
    lateinit var pad: TouchpadView
    private lateinit var keyboard: RemoteKeyboardView
    private lateinit var joystick: JoystickView
    private lateinit var gamepad: GamepadView
    private lateinit var status: TextView
    private lateinit var chrome: LinearLayout
    /**
     * Runs the key drain on the main thread; onDestroy removes everything still posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keyboard keys waiting to go out; emptied by ready() whenever the connection drops.
     */
    private val keys = HidKeyQueue()
    /**
     * The television whose tvId came in the intent; replaced by a copy with the new address when a
     * Bluetooth device is chosen.
     */
    private var tv: SavedDevice? = null
    /**
     * Set in bluetooth() before the proxy is requested, so callbacks that follow can rely on it.
     */
    private var adapter: BluetoothAdapter? = null
    /**
     * Proxy from profileListener; null before the profile connects and after it disconnects.
     */
    private var hid: BluetoothHidDevice? = null
    /**
     * The connected TV; non-null only between a connected and a disconnected state change.
     */
    private var host: BluetoothDevice? = null
    private var expanded = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A missing or unknown tvId leaves tv null, so the title falls back to the generic name
        // and choose() saves no address.
        tv = DeviceStore(this, "televisions").list().firstOrNull { it.id == intent.getStringExtra("tvId") }
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val prefs = getSharedPreferences("remote", MODE_PRIVATE)
        // Each touchpad movement becomes one mouse report; beginInteraction lets gestures start
        // only while connected.
        pad = TouchpadView(this) { buttons, dx, dy, wheel ->
            // A report the TV did not take ends the gesture, so no button stays held.
            if (!send(HidReports.MOUSE, HidReports.mouse(TouchpadReport(buttons, dx, dy, wheel)))) pad.release()
        }.apply { beginInteraction = ::connected }
        // The slider runs from 0 to 15 and starts at the saved sensitivity, or 5 if none was
        // saved.
        val speed = SeekBar(this).apply { max = 15; progress = prefs.getInt("sensitivity", 5); contentDescription = "Скорость курсора" }
        // The listener is called once by hand, with fromUser false, so the starting value reaches
        // it before any slider movement.
        RemoteActivityCursorSpeedListener(this, prefs).also { speed.setOnSeekBarChangeListener(it); it.onProgressChanged(speed, speed.progress, false) }
        // Keys go through type(), so they are queued instead of being sent at once.
        keyboard = RemoteKeyboardView(this, ::type).apply { setLayout(landscape, !landscape, landscape) }
        // Layout state captured by the click handler below; the keyboard starts in English.
        var russian = false
        // The real click handler is set on the next line because it must refer to the button
        // itself.
        val language = RemoteStyle.button(this, "Раскладка: EN", icon = R.drawable.ui_languages) {}
        language.setOnClickListener { russian = !russian; keyboard.setRussian(russian); language.text = if (russian) "Раскладка: RU" else "Раскладка: EN" }
        // Weights give the layout switch 2 parts and each extra button 1, so in landscape the
        // switch takes 2 of 5 parts of the row.
        val tools = LinearLayout(this).apply { addView(language, LinearLayout.LayoutParams(0, -2, 2f)) }
        // In landscape the keyboard has no function row, so Ctrl, Alt and Esc sit beside the layout switch.
        if (landscape) listOf("Ctrl" to keyboard::toggleControl, "Alt" to keyboard::toggleAlt, "Esc" to { keyboard.auxiliaryKey(0x29) }).forEach { (title, action) ->
            tools.addView(RemoteStyle.button(this, title) { action() }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        // Each direction, including OK, is sent as one fixed key code through press(), a press
        // followed by a release.
        joystick = JoystickView(this, { direction ->
            press(HidReports.Key(when (direction) {
                JoystickDirection.UP -> 0x52
                JoystickDirection.RIGHT -> 0x4f
                JoystickDirection.DOWN -> 0x51
                JoystickDirection.LEFT -> 0x50
                JoystickDirection.OK -> 0x28
            }))
        }, { send(HidReports.KEYBOARD, HidReports.keyboard()) }, ::connected)
        // Every gamepad state change is one report; the release callback sends the neutral state
        // so no button stays down.
        gamepad = GamepadView(this, { send(HidReports.GAMEPAD, HidReports.gamepad(it)) },
            { send(HidReports.GAMEPAD, HidReports.gamepad(GamepadState.NEUTRAL)) }, ::connected, expand = ::expand)

        // The page order must match the tab titles below, because show() pairs them by index.
        val pages = listOf(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(pad, LinearLayout.LayoutParams(-1, 0, 1f))
                addView(TextView(this@RemoteActivity).apply { text = "Скорость курсора"; setTextColor(AppTheme.palette(this@RemoteActivity).muted); setPadding(0, dp(8), 0, 0) })
                addView(speed)
            },
            LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(tools); addView(keyboard) },
            joystick,
            gamepad,
        )
        // All pages are stacked in one frame, and show() leaves exactly one of them visible.
        val content = FrameLayout(this).apply { pages.forEach { addView(it, FrameLayout.LayoutParams(-1, -1)) } }
        val tabs = LinearLayout(this)
        // Reads tabs.getChildAt(i) for every page, so it may run only after all four tabs have
        // been added.
        fun show(index: Int) = pages.forEachIndexed { i, page ->
            page.visibility = if (i == index) View.VISIBLE else View.GONE
            tabs.getChildAt(i).isSelected = i == index
        }
        listOf("Тачпад" to R.drawable.ui_mouse, "Клавиатура" to R.drawable.ui_keyboard, "Пульт" to R.drawable.ui_tv_remote, "Геймпад" to 0)
            .forEachIndexed { index, (title, icon) -> tabs.addView(RemoteStyle.tab(this, title, icon) { show(index) }, LinearLayout.LayoutParams(0, -2, 1f)) }
        // Runs after the tab loop, so every index that show() reads has a tab.
        show(0)
        status = TextView(this).apply { textSize = 14f; setTextColor(AppTheme.palette(this@RemoteActivity).muted); setPadding(0, dp(4), 0, dp(8)) }
        // The header, status line and tabs; expand() hides all of them together so the gamepad
        // gets the screen.
        chrome = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(this@RemoteActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(RemoteStyle.icon(this@RemoteActivity, R.drawable.ui_arrow_left, "Назад") { finish() })
                addView(TextView(this@RemoteActivity).apply {
                    text = tv?.name ?: "Пульт"; textSize = 22f; setTextColor(AppTheme.palette(this@RemoteActivity).ink); setPadding(dp(12), 0, 0, 0)
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(RemoteStyle.icon(this@RemoteActivity, R.drawable.ui_bluetooth, "Выбрать телевизор по Bluetooth") { choose() })
            })
            addView(status)
            addView(tabs)
        }
        // The content takes height 0 with weight 1, so it fills whatever space the chrome leaves.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = RemoteBotanicalBackground(this@RemoteActivity)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            addView(chrome)
            addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        })
        // Starts with every input disabled and the not-connected text; bluetooth() then replaces
        // that text with its own progress.
        ready(null)
        bluetooth()
    }

    private fun dp(value: Int) = RemoteStyle.dp(this, value)

    /**
     * Handed to the views as their gate, so input starts only while a TV is connected.
     */
    private fun connected() = host != null

    /**
     * On API 31 and above without permission, this only asks and returns, and
     * onRequestPermissionsResult calls it again. With Bluetooth off, it stops after a message and
     * runs again only when choose() finds no proxy. A true result from getProfileProxy means the
     * setup goes on later in profileListener.
     */
    private fun bluetooth() {
        if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), PERMISSION)
            return
        }
        adapter = getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter?.isEnabled != true) { status.text = "Включите Bluetooth на телефоне"; return }
        status.text = "Запуск Bluetooth-пульта…"
        if (adapter?.getProfileProxy(this, profileListener, BluetoothProfile.HID_DEVICE) != true) status.text = "Телефон не поддерживает Bluetooth-пульт"
    }

    /**
     * Only the first result is checked, because the request asks for a single permission.
     */
    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        if (code != PERMISSION) return
        if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) bluetooth()
        else status.text = "Нет разрешения на Bluetooth: пульт не может подключиться к телевизору"
    }

    /**
     * Registers the combined HID descriptor under the SDP name. Success is reported later to
     * callback.onAppStatusChanged on the main executor, and a false return means the registration
     * was not accepted.
     */
    private val profileListener = object : BluetoothProfile.ServiceListener {
        override fun onServiceConnected(id: Int, proxy: BluetoothProfile) {
            hid = proxy as BluetoothHidDevice
            val sdp = BluetoothHidDeviceAppSdpSettings("ВЕДРО Пульт", "Клавиатура, мышь и геймпад", "ВЕДРО",
                BluetoothHidDevice.SUBCLASS1_COMBO, HidReports.DESCRIPTOR)
            if (hid?.registerApp(sdp, null, null, mainExecutor, callback) != true) status.text = "Bluetooth-пульт занят другим приложением"
        }

        // Clearing hid makes the next choose() restart the setup, and ready(null) disables the
        // inputs.
        override fun onServiceDisconnected(id: Int) { hid = null; ready(null) }
    }

    private val callback = object : BluetoothHidDevice.Callback() {
        // Loss of registration counts as a disconnect. Once registered, the app connects on its
        // own only when the intent asks for it and the TV has a saved address; otherwise the user
        // picks a device.
        override fun onAppStatusChanged(plugged: BluetoothDevice?, registered: Boolean) {
            if (!registered) return ready(null)
            status.text = "Пульт готов. Нажмите значок Bluetooth и выберите телевизор"
            val address = tv?.bluetooth.orEmpty()
            if (intent.getBooleanExtra("ru.braririo.screen.CONNECT_REMOTE", false) && address.isNotEmpty()) connect(adapter!!.getRemoteDevice(address))
        }

        // Intermediate connecting and disconnecting states are ignored, so the status keeps its
        // last message until one of these two arrives.
        override fun onConnectionStateChanged(device: BluetoothDevice, state: Int) {
            if (state == BluetoothProfile.STATE_CONNECTED) ready(device)
            else if (state == BluetoothProfile.STATE_DISCONNECTED) ready(null)
        }
    }

    private fun ready(device: BluetoothDevice?) {
        host = device
        val isConnected = device != null
        pad.isEnabled = isConnected
        keyboard.setReady(isConnected)
        joystick.setReady(isConnected)
        gamepad.setReady(isConnected)
        // Queued keys are dropped so that none reach a later connection.
        if (!isConnected) keys.clear()
        status.text = if (device != null) "Подключено: ${device.name ?: device.address}" else "Телевизор не подключён"
    }

    /** Bonded devices with the TV's last address first; the chosen address is kept on the TV. */
    private fun choose() {
        // Without a proxy there is nothing to connect with, so the setup runs again instead of
        // showing the list.
        if (hid == null) return bluetooth()
        val devices = adapter!!.bondedDevices.sortedWith(RemoteActivityLastDeviceComparator(tv?.bluetooth.orEmpty()))
        if (devices.isEmpty()) { status.text = "Сначала соедините телефон с телевизором в настройках Bluetooth"; return }
        AlertDialog.Builder(this).setTitle("Телевизор по Bluetooth")
            .setItems(devices.map { it.name ?: it.address }.toTypedArray()) { _, which ->
                tv = tv?.copy(bluetooth = devices[which].address)?.also(DeviceStore(this, "televisions")::save)
                connect(devices[which])
            }
            .setNegativeButton("Отмена", null)
            .showThemed()
    }

    /**
     * Only starts the connection; the result arrives in onConnectionStateChanged, and a false
     * return shows the failure text at once.
     */
    private fun connect(device: BluetoothDevice) {
        status.text = "Подключение к ${device.name ?: device.address}…"
        if (hid?.connect(device) != true) status.text = "Не удалось подключиться. Включите телевизор и попробуйте снова"
    }

    /**
     * False when there is no host, no proxy, or the report is refused.
     */
    private fun send(id: Int, report: ByteArray): Boolean = host?.let { hid?.sendReport(it, id, report) } == true

    // Every key goes out as a press followed by the all-released report.
    private fun press(key: HidReports.Key) = send(HidReports.KEYBOARD, HidReports.keyboard(key)) && send(HidReports.KEYBOARD, HidReports.keyboard())

    // Typed keys wait in the queue and go out one per main-loop turn; a key the TV refuses drops the rest.
    private fun type(key: HidReports.Key): Boolean {
        // A disconnected state or a queue that refuses the key returns false to the keyboard.
        if (host == null || !keys.offer(key)) return false
        // A size of one means the queue was empty and no drain is pending, so one is posted;
        // otherwise the running drain reaches the key. Typing "ab" quickly: "a" posts the drain,
        // "b" only joins the queue.
        if (keys.size == 1) handler.post(drain)
        return true
    }

    /**
     * Sends one key per run and reposts itself while keys remain; in the "ab" case it sends "a",
     * sees one key left, reposts, sends "b" and stops. A failed press empties the queue.
     */
    private val drain = object : Runnable {
        override fun run() {
            val key = keys.poll() ?: return
            if (!press(key)) keys.clear() else if (keys.size > 0) handler.post(this)
        }
    }

    /**
     * Called by the gamepad; each call flips between full-screen gamepad and normal layout.
     */
    private fun expand() {
        expanded = !expanded
        chrome.visibility = if (expanded) View.GONE else View.VISIBLE
        gamepad.setExpanded(expanded)
    }

    /**
     * Lets go of everything still held on the touchpad, direction pad and gamepad.
     */
    fun cancelInteraction() {
        pad.release()
        joystick.release()
        gamepad.releaseAll()
    }

    /**
     * Pending drains are removed first so no report is attempted during teardown; the app is
     * unregistered before its proxy is closed.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        hid?.let { it.unregisterApp(); adapter?.closeProfileProxy(BluetoothProfile.HID_DEVICE, it) }
        super.onDestroy()
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private companion object { const val PERMISSION = 1 }
}
