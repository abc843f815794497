/*
 * Drives RemoteActivity, the Bluetooth HID remote, and checks the exact reports it sends.
 * BluetoothHidHost.install gives each test a set of bonded devices and collects every report. sent
 * turns those reports into lists of ints that compare against report shapes built by key, mouse
 * and pad. A TV with a Bluetooth address is saved before each test, so open can launch the remote
 * for it with the permission granted or withheld.
 */
package ru.braririo.screen

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.braririo.screen.stubs.BluetoothHidHost

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A 64-character id and a name with no host, enough for the remote to look the TV up.
     */
    private val tv = SavedDevice("A".repeat(64), "Гостиная")
    private val address = "00:11:22:33:44:55"

    @Before
    fun setUp() {
        // Two bonded devices, so choosing a TV has more than one entry to pick from.
        BluetoothHidHost.install(app, address to "Телевизор", "66:77:88:99:AA:BB" to "Наушники")
        DeviceStore(app, "televisions").save(tv.copy(bluetooth = address))
    }

    private fun open(granted: Boolean = true, connect: Boolean = true): RemoteActivity {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val intent = Intent(app, RemoteActivity::class.java).putExtra("tvId", tv.id).putExtra("ru.braririo.screen.CONNECT_REMOTE", connect)
        // Window focus is given before idling; open returns once the main looper is drained.
        return Robolectric.buildActivity(RemoteActivity::class.java, intent).setup().windowFocusChanged(true).get().also { idle() }
    }

    /**
     * With the default 0 ms only tasks already due run; a larger value also runs delayed work such
     * as key releases.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    /**
     * Matches a view by its text or, for icon buttons, by its content description.
     */
    private fun RemoteActivity.view(label: String) = window.decorView.all().first { (it as? TextView)?.text == label || it.contentDescription == label }
    /**
     * performClick must return true, which proves a click listener handled it.
     */
    private fun RemoteActivity.click(label: String) = assertTrue(view(label).performClick()).also { idle() }
    /**
     * Flattens each report to its id followed by its bytes as signed ints, so 0x81 reads as -127.
     */
    private fun sent() = BluetoothHidHost.reports.map { (id, bytes) -> listOf(id) + bytes.map(Byte::toInt) }
    /**
     * Eight-byte keyboard report: modifier, reserved, then six key slots with only the first used;
     * key(0) is the all-keys-up report.
     */
    private fun key(usage: Int, modifier: Int = 0) = listOf(HidReports.KEYBOARD, modifier, 0, usage, 0, 0, 0, 0, 0)
    private fun mouse(vararg bytes: Int) = listOf(HidReports.MOUSE) + bytes.toList()
    /**
     * Gamepad report with buttons in the first byte, hat in the third and left stick Y in the
     * fifth.
     */
    private fun pad(buttons: Int, hat: Int = 8, leftY: Int = 0) = listOf(HidReports.GAMEPAD, buttons, 0, hat, 0, leftY, 0, 0, 0, 0)
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))

    // From the phone home: the TV picked in the remote is saved, so the next «Пульт» connects by itself.
    @Test
    fun touchpadReachesTvPickedFromBondedDevices() {
        // Overwrites the TV saved in setUp with one that has no Bluetooth address yet.
        DeviceStore(app, "televisions").save(tv)
        app.getSharedPreferences("update-check", Context.MODE_PRIVATE).edit()
            .putLong("lastAttempt", System.currentTimeMillis()).putInt("checkedVersion", BuildConfig.VERSION_CODE).commit()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Taps the home screen's "Пульт" entry and builds RemoteActivity from the intent it
        // started.
        fun remote() = home.window.decorView.all().first { (it as? TextView)?.text == "Пульт" }.performClick().let {
            Robolectric.buildActivity(RemoteActivity::class.java, shadowOf(home).nextStartedActivity).setup().also { idle() }
        }
        val first = remote()
        first.get().click("Выбрать телевизор по Bluetooth")
        val items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map(CharSequence::toString)
        // Picks the bonded device named "Телевизор", whose address is then saved on the TV.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf("Телевизор"))
        idle()
        assertEquals(address, DeviceStore(app, "televisions").list().single().bluetooth)
        // Leaving the remote closes the HID profile proxy; the phone offers it again to the next one.
        first.pause().stop().destroy()
        // Only the TV stays bonded for the second remote.
        BluetoothHidHost.install(app, address to "Телевизор")
        val activity = remote().get()
        // With an address saved, the home screen asks the remote to connect at once.
        assertTrue(activity.intent.getBooleanExtra("ru.braririo.screen.CONNECT_REMOTE", false))
        // view throws unless the connected status is shown.
        activity.view("Подключено: Телевизор")
        activity.click("Выбрать телевизор по Bluetooth")
        assertEquals("Телевизор", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.first())

        touch(activity.pad, MotionEvent.ACTION_DOWN, 50f, 50f)
        touch(activity.pad, MotionEvent.ACTION_MOVE, 80f, 90f)
        touch(activity.pad, MotionEvent.ACTION_UP, 80f, 90f)
        touch(activity.pad, MotionEvent.ACTION_DOWN, 20f, 20f)
        touch(activity.pad, MotionEvent.ACTION_UP, 20f, 20f)
        // The drag from (50, 50) to (80, 90) gives one move of dx 30 and dy 40 with no button; the
        // short tap at (20, 20) gives a press with button bit 1, then a release.
        assertEquals(listOf(mouse(0, 30, 40, 0), mouse(1, 0, 0, 0), mouse(0, 0, 0, 0)), sent())
    }

    @Test
    fun keyboardTypesShiftedLatinAndRussianYo() {
        val activity = open()
        activity.click("Клавиатура")
        val a = activity.view("a")
        // Modifier 2 is left Shift in the report's modifier byte; it applies to the next key only.
        activity.click("Shift")
        assertTrue(a.performClick())
        activity.click("Раскладка: EN")
        // A long press on "е" in the Russian layout sends ё as usage 0x35 with no modifier.
        assertTrue(activity.view("е").performLongClick())
        idle()
        assertEquals(listOf(key(0x04, 2), key(0), key(0x35), key(0)), sent())
    }

    @Test
    fun everyKeyIsReleasedAndCtrlLatchesForOneKey() {
        val activity = open()
        activity.click("Клавиатура")
        val c = activity.view("c")
        activity.click("Control")
        // Modifier 1 is left Control; the second click on c goes out without it, so Control
        // latches for one key.
        assertTrue(c.isEnabled && c.performClick() && c.performClick())
        idle()
        assertEquals(listOf(key(0x06, 1), key(0), key(0x06), key(0)), sent())
    }

    @Test
    fun joystickSendsArrowAndEnter() {
        val activity = open()
        activity.click("Пульт")
        activity.click("вверх")
        activity.click("выбор")
        // Up arrow is usage 0x52 and select is 0x28, Enter, each followed by a release.
        assertEquals(listOf(key(0x52), key(0), key(0x28), key(0)), sent())
    }

    @Test
    fun gamepadSendsButtonAndStick() {
        val activity = open()
        activity.click("Геймпад")
        activity.click("Крест — A")
        // The release is delayed, so the clock must move on before it is sent.
        idle(100)
        assertTrue(activity.view("Левый стик").performAccessibilityAction(0x01001100, null))
        idle(100)
        // A press, its release, the stick pushed to -127 on the left Y axis, then its return to
        // neutral.
        assertEquals(listOf(pad(1), pad(0), pad(0, leftY = -127), pad(0)), sent())
    }

    @Test
    fun settingsRefuseRemovingDefaultAndChosenProfileRemapsButtons() {
        val store = GamepadProfileStore(app)
        // A second profile that maps A to B; the default stays selected.
        store.save(store.duplicate(GamepadProfile.DEFAULT, "Гонки").copy(mappings = mapOf(GamepadButtons.A to GamepadButtons.B)))
        store.select(GamepadProfile.DEFAULT_ID)
        val activity = open()
        activity.click("Геймпад")
        activity.click("Дополнительные кнопки геймпада")
        activity.click("Настроить геймпад")
        // Item 5 tries to remove the selected default profile.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5)
        assertEquals("Стандартный профиль нельзя удалить", ShadowToast.getTextOfLatestToast())
        // The refused removal leaves both profiles stored.
        assertEquals(2, store.read().profiles.size)

        activity.click("Настроить геймпад")
        // The active profile is marked with ✓ and listed first.
        assertEquals(listOf("✓ Стандартный", "Гонки"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.take(2).map(CharSequence::toString))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        idle()
        activity.click("Вернуть основные кнопки геймпада")
        activity.click("Крест — A → ○ / B")
        // Only the press with the B bit is seen, because click idles 0 ms and the delayed release
        // has not run.
        assertEquals(listOf(pad(GamepadButtons.B)), sent())
    }

    @Test
    fun refusedPermissionIsShownAndNothingIsSent() {
        val activity = open(granted = false)
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Delivers a denial for the Bluetooth permission request.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), intArrayOf(PackageManager.PERMISSION_DENIED))
        activity.view("Нет разрешения на Bluetooth: пульт не может подключиться к телевизору")
        activity.click("Пульт")
        // Its result is not asserted; the check is that nothing is sent.
        activity.view("вверх").performClick()
        assertFalse(activity.pad.isEnabled)
        assertTrue(sent().isEmpty())
    }
}
