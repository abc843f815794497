/*
 * Keeps paired devices as a JSON array in private shared preferences, with one string per kind, so
 * each kind holds its own list. Reads parse and validate every entry. Writes validate the new
 * device, drop any entry with the same id, put the device first and commit synchronously. One lock
 * shared by all instances makes save and remove read and write the list as a single step.
 */
package ru.braririo.screen

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class DeviceStore(context: Context, private val kind: String) {
    private val preferences = context.getSharedPreferences("paired-devices-v1", Context.MODE_PRIVATE)

    // Stored data that fails to parse or validate yields an empty list.
    fun list(): List<SavedDevice> = synchronized(lock) {
        runCatching {
            val array = JSONArray(preferences.getString(kind, "[]"))
            // Over 32 stored entries counts as invalid, so the whole list reads as empty rather
            // than cut short.
            require(array.length() <= MaxDevices)
            List(array.length()) { index ->
                val value = array.getJSONObject(index)
                SavedDevice(
                    id = value.getString("id"),
                    name = value.getString("name"),
                    host = value.optString("host"),
                    bluetooth = value.optString("bluetooth"),
                ).also { saved ->
                    require(Regex("[0-9A-F]{64}").matches(saved.id) && saved.name.length in 1..64)
                    // Called only for its check. A throw here, like any failed require, makes the
                    // whole list empty.
                    if (saved.host.isNotEmpty()) Wire.localIpv4(saved.host)
                    if (saved.bluetooth.isNotEmpty()) require(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(saved.bluetooth))
                }
            }
        }.getOrDefault(emptyList())
    }

    fun contains(id: String): Boolean = list().any { it.id == id }

    fun save(device: SavedDevice) {
        synchronized(lock) {
            require(Regex("[0-9A-F]{64}").matches(device.id) && device.name.length in 1..64)
            if (device.host.isNotEmpty()) Wire.localIpv4(device.host)
            if (device.bluetooth.isNotEmpty()) {
                require(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(device.bluetooth))
            }
            // Removing the same id first means that saving a known device replaces it and moves it
            // to the front. With 32 stored, a known id leaves 31 and passes the check, while a new
            // id fails it.
            val devices = list().filterNot { it.id == device.id }
            check(devices.size < MaxDevices) { "Список устройств заполнен. Удалите ненужное устройство" }
            write(listOf(device) + devices)
        }
    }

    fun remove(id: String) {
        synchronized(lock) {
            write(list().filterNot { it.id == id })
        }
    }

    private fun write(devices: List<SavedDevice>) {
        val array = JSONArray()
        devices.forEach {
            array.put(JSONObject()
                .put("id", it.id)
                .put("name", it.name)
                .put("host", it.host)
                .put("bluetooth", it.bluetooth))
        }
        // commit writes synchronously and returns false on failure, which becomes an
        // IllegalStateException.
        check(preferences.edit().putString(kind, array.toString()).commit()) {
            "Не удалось сохранить устройство"
        }
    }

    companion object {
        private const val MaxDevices = 32
        /**
         * Shared by every instance and kind. Calls to list re-enter it from save and remove, which
         * JVM monitors allow.
         */
        private val lock = Any()
    }
}
