/*
 * Launches MainActivity under Robolectric in a phone and a television configuration and records
 * what the screen shows once its main looper has settled. start() first brings up a local update
 * server and points the app's update client at it. It then feeds a Wi-Fi network to the registered
 * connectivity callbacks and idles the looper, optionally for several seconds. Teardown runs in
 * order: the activity is destroyed before the update server closes. The test passes only if at
 * least one visible text was found.
 */
package ru.braririo.screen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.braririo.screen.stubs.UpdateApkBuild
import ru.braririo.screen.stubs.UpdateServer

/**
 * Starts MainActivity in each role, prints the text on screen and writes target/<role>.png.
 * -Dstay=N keeps it running N seconds so its servers answer clients (README).
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    @Config(qualifiers = "w411dp-h731dp-xhdpi")
    fun phone() = start("phone")

    @Test
    @Config(qualifiers = "w960dp-h540dp-television-xhdpi")
    fun tv() = start("tv")

    private fun start(role: String) {
        // The phone's update check reaches the update server stand-in on this machine.
        val cache = RuntimeEnvironment.getApplication().cacheDir
        // Each role's APK is built into the cache directory and served under the keys phone and
        // tv, the keys the update screen looks up.
        val updates = UpdateServer(listOf("phone", "tv").associateWith { UpdateApkBuild.apk(cache, "ru.braririo.screen.$it", 35, "1.2.0") })
        // Set before the activity starts, because UpdateClient reads this property when it is
        // constructed.
        System.setProperty("braririo.updateOrigin", updates.origin)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The device's network, as Android reports it: Wi-Fi with this machine's test address.
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // The address comes from the braririo.testHost property, so the app sees this machine's
        // address on its Wi-Fi link.
        val link = LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(System.getProperty("braririo.testHost")), 30)) }
        // Every callback the app registered gets the Wi-Fi capabilities first and then the link
        // properties, both for the same network.
        shadowOf(controller.get().getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach {
            it.onCapabilitiesChanged(ShadowNetwork.newInstance(7), wifi); it.onLinkPropertiesChanged(ShadowNetwork.newInstance(7), link)
        }
        val root = controller.get().window.decorView
        // Without -Dstay the deadline is now, yet the do-while still idles the looper once; with
        // stay=5 it keeps idling every 50 ms for about five seconds.
        val until = System.currentTimeMillis() + (System.getProperty("stay") ?: "0").toLong() * 1000
        do {
            // Runs posted main-thread work, including results that background threads hand back
            // with runOnUiThread.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < until)
        val text = mutableListOf<String>()
        collect(root, text)
        // A dialog is read only while it is still showing.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { collect(it.window!!.decorView, text) }
        println("== $role screen ==\n" + text.joinToString("\n"))
        // Measured at its current size so the drawing matches the bitmap created with the same
        // width and height.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/$role.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        controller.pause().stop().destroy()
        updates.close()
        assertTrue(text.isNotEmpty())
    }

    private fun collect(view: View, text: MutableList<String>) {
        // A hidden view skips its whole subtree, so text inside a GONE or INVISIBLE parent is not
        // collected.
        if (view.visibility != View.VISIBLE) return
        // Buttons and edit fields are TextViews too, so their labels are collected as well.
        if (view is TextView && view.text.isNotBlank()) text += view.text.toString()
        if (view is ViewGroup) for (index in 0 until view.childCount) collect(view.getChildAt(index), text)
    }
}
