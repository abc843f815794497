/*
 * Collects a flat JSON snapshot of the phone's state: the active network's transports, runtime
 * permissions, whether capture is running, and how many TVs are saved. readable turns part of that
 * snapshot into user-facing lines. Permissions that an older Android version does not ask for at
 * runtime are recorded as granted.
 */
package ru.braririo.screen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import org.json.JSONObject

object DiagnosticReport {
    fun local(context: Context): JSONObject {

        // The !! throws if the platform returns no ConnectivityManager.
        val manager = context.getSystemService(ConnectivityManager::class.java)!!

        val network = manager.activeNetwork

        // Null when there is no active network, so "network" and every transport flag become
        // false.
        val capabilities = manager.getNetworkCapabilities(network)

        // Each key is always written, so readable's defaults are only reached for reports built
        // elsewhere.
        return JSONObject()

            .put("appVersion", "1.1.0")

            .put("role", "phone")

            .put("androidApi", Build.VERSION.SDK_INT)

            .put("network", capabilities != null)

            .put("wifi", capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true)

            .put("ethernet", capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true)

            .put("vpn", capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true)

            .put("bluetoothPermission", Build.VERSION.SDK_INT < Build.VERSION_CODES.S || permissionGranted(context, Manifest.permission.BLUETOOTH_CONNECT))

            .put("audioPermission", permissionGranted(context, Manifest.permission.RECORD_AUDIO))

            .put("notificationsPermission", Build.VERSION.SDK_INT < 33 || permissionGranted(context, Manifest.permission.POST_NOTIFICATIONS))

            .put("captureActive", Session.running)

            .put("savedTelevisions", DeviceStore(context, "televisions").list().size)

    }



    /**
     * Any result other than PERMISSION_GRANTED, including denial, counts as false.
     */
    private fun permissionGranted(context: Context, permission: String): Boolean = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED


    /**
     * Shows only some keys; wifi, ethernet, capture state, saved count and the tv reply are left
     * out. opt* turns a missing key into false, 0 or an empty string. The last line uses append,
     * so there is no trailing newline before the activity's separator.
     */
    fun readable(value: JSONObject): String = buildString {

        appendLine("ВЕДРО Экран ${value.optString("appVersion")} · Android API ${value.optInt("androidApi")}")

        appendLine("Сеть: ${if (value.optBoolean("network")) "доступна" else "нет подключения"}")

        appendLine("VPN: ${if (value.optBoolean("vpn")) "включён; проверьте доступ к LAN" else "не обнаружен"}")

        appendLine("Bluetooth-разрешение: ${if (value.optBoolean("bluetoothPermission")) "выдано" else "нужно для пульта"}")

        appendLine("Звук: ${if (value.optBoolean("audioPermission")) "разрешён" else "разрешение не выдано"}")

        append("Уведомления: ${if (value.optBoolean("notificationsPermission")) "разрешены" else "разрешение не выдано"}")

    }

}
