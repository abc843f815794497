/*
 * Keeps, per TV id, the last checked version name and its time in private preferences under the
 * keys id:name and id:time. save writes and prunes them, and description renders them as a status
 * line.
 */
package ru.braririo.screen

import android.content.Context
import java.text.DateFormat
import java.util.Date

object PairVersionCache {
    private const val PREFS = "pair-version-checks"
    fun save(context: Context, id: String, name: String) {
        // Удаляет записи телевизоров, которых больше нет в сохранённом списке.
        val activeIds = DeviceStore(context, "televisions").list().mapTo(HashSet()) { it.id }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val edit = prefs.edit()
        // A key's id is its text before the first colon, so id:name and id:time are dropped
        // together.
        prefs.all.keys
            .filter { key -> key.substringBefore(':') !in activeIds }
            .forEach(edit::remove)
        edit.putString("$id:name", name).putLong("$id:time", System.currentTimeMillis()).apply()
    }

    fun description(context: Context, id: String?): String {
        if (id == null) return "ТВ: версия не проверена"
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val name = prefs.getString("$id:name", null) ?: return "ТВ: версия не проверена"
        // Defaults to zero when the time is missing, which formats as the epoch start.
        val time = prefs.getLong("$id:time", 0)
        val date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(time))
        return "ТВ: $name · проверено $date"
    }
}
