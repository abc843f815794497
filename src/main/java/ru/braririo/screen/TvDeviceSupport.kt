/*
 * Builds a JSON summary of whether screen capture and remote control of the TV can work. snapshot
 * gathers raw facts from preferences, system services and the package manager, each guarded so
 * that a failure yields a default. state turns those facts into two status strings and a short
 * reason text. state uses no Context, so it can be called with any combination of values.
 */
package ru.braririo.screen

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.view.accessibility.AccessibilityManager
import org.json.JSONObject

internal object TvDeviceSupport {
    fun snapshot(context: Context, controlActive: Boolean?): JSONObject {
        // A failure code saved in remote_diagnostics_v1 feeds the screen verdict; a missing entry
        // or a read error gives null.
        val failure = runCatching {
            context.getSharedPreferences("remote_diagnostics_v1", Context.MODE_PRIVATE)
                .getString("failure", null)
        }.getOrNull()
        val captureService = runCatching {
            context.getSystemService(MediaProjectionManager::class.java) != null
        }.getOrDefault(false)
        // Three-valued: false when the service component is absent, null when the lookup fails any
        // other way, and true only when both the component and the app are enabled.
        val serviceDeclared = try {
            val info = context.packageManager.getServiceInfo(
                ComponentName(context, SERVICE),
                PackageManager.MATCH_DISABLED_COMPONENTS,
            )
            info.enabled && info.applicationInfo.enabled
        } catch (_: PackageManager.NameNotFoundException) {
            false
        } catch (_: Exception) {
            null
        }
        // True only when this package's own service is among the enabled accessibility services.
        val controlEnabled = runCatching {
            context.getSystemService(AccessibilityManager::class.java)
                ?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                ?.any { info ->
                    info.resolveInfo.serviceInfo.packageName == context.packageName &&
                        info.resolveInfo.serviceInfo.name == SERVICE
                } ?: false
        }.getOrDefault(false)
        return state(failure, captureService, serviceDeclared, controlEnabled, controlActive)
    }

    fun state(
        failure: String?,
        captureService: Boolean,
        serviceDeclared: Boolean?,
        controlEnabled: Boolean,
        controlActive: Boolean?,
    ): JSONObject {
        // Показ экрана ТВ никогда не считается подтверждённым: в лучшем случае "unknown".
        val screen = if (!captureService ||
            failure in setOf(
                "PERMISSION_ACTIVITY_MISSING",
                "PERMISSION_ACTIVITY_BLOCKED",
                "PROJECTION_SERVICE_UNAVAILABLE",
            )
        ) "unsupported" else "unknown"
        // A live service wins, so controlActive true gives ready whatever the declaration lookup
        // said; serviceDeclared null with controlEnabled false gives unknown.
        val control = when {
            controlActive == true -> "ready"
            serviceDeclared == false -> "unsupported"
            serviceDeclared == true && !controlEnabled -> "permission-required"
            else -> "unknown"
        }
        val reasons = mutableListOf<String>()
        if (screen == "unsupported") {
            reasons += "Прошивка не предоставляет приложению разрешение показа экрана ТВ"
        } else {
            reasons += "Показ экрана ТВ требует отдельного разрешения; работоспособность прошивки не подтверждена"
        }
        when (control) {
            "permission-required" ->
                reasons += "Для управления включите службу ВЕДРО в специальных возможностях"

            "unknown" -> reasons += "Служба управления ещё не готова"
            "unsupported" -> reasons += "Служба управления недоступна"
        }
        // The reasons are joined with ". " and cut to 200 characters.
        return JSONObject()
            .put("tvScreen", screen)
            .put("tvControl", control)
            .put("reason", reasons.joinToString(". ").take(200))
    }

    private const val SERVICE = "ru.braririo.screen.remote.RemoteAccessibilityService"
}
