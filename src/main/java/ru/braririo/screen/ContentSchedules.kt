/*
 * Keeps a capped set of weekly playlist schedules in an insertion-ordered map and mirrors it to a
 * JSON file in the given directory. The init block loads and validates that file as a whole. If
 * any part fails, the map stays empty and warning is set, which makes execute and recordResult
 * refuse to change anything. execute applies one save, toggle or delete command, rewrites the
 * whole file, and restores the earlier map if the write fails; it reports every outcome as
 * ok/message JSON. All public methods synchronize on the instance, so the read methods never see a
 * command half-applied.
 */
package ru.braririo.screen

import java.io.File
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * now and zone are read on each snapshot call rather than once, so callers can supply fixed values
 * when computing the next run.
 */
class ContentSchedules(
    directory: File,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
) {
    private val file = File(directory, "playback-schedules-v1.json")
    // Re-saving an existing id replaces the value without moving its key. Because of this, the
    // snapshot and the stored file keep the order in which schedules were first created.
    private val records = linkedMapOf<String, ContentSchedule>()

    // Only the init block sets this. A non-empty value means the stored file was unreadable and
    // has been left untouched.
    @Volatile var warning = ""
        private set

    @Synchronized fun plans(): List<ContentSchedule> = records.values.toList()

    // nextRunAt is 0 when the playlist is not in availablePlaylistIds or when
    // ContentScheduleTimes.next returns null. lastOccurrence is dropped from each entry but kept
    // in the stored file.
    @Synchronized fun snapshot(availablePlaylistIds: Set<String>): JSONArray {
        val current = now()
        val currentZone = zone()
        return JSONArray(records.values.map { schedule ->
            schedule.json().apply {
                remove("lastOccurrence")
                val available = schedule.playlistId in availablePlaylistIds
                put("available", available)
                put("nextRunAt", if (available) ContentScheduleTimes.next(schedule, current, currentZone)?.startAt ?: 0L else 0L)
            }
        })
    }

    @Synchronized fun execute(input: JSONObject, availablePlaylistIds: Set<String>): JSONObject = try {
        if (warning.isNotEmpty()) throw IllegalStateException(warning)
        val action = input.get("action") as? String ?: throw IllegalArgumentException("Failed requirement.")
        // A shallow copy of the map taken before any change, so a failed persist can put the
        // earlier state back.
        val before = LinkedHashMap(records)
        val message = when (action) {
            "schedule-save" -> {
                val editing = input.has("scheduleId")
                // The key set must match exactly, so any extra or missing field rejects the
                // request. scheduleId is allowed only when editing.
                require(input.keys().asSequence().toSet() == setOf(
                    "action", "name", "playlistId", "days", "startMinutes", "endMinutes", "enabled", "pictureMode"
                ) + if (editing) setOf("scheduleId") else emptySet()) { "Неверные параметры расписания" }
                // An edit must name an existing id, while a new schedule gets a random UUID.
                val id = if (editing) typedId(input, "scheduleId").also { check(it in records) { "Расписание уже удалено. Обновите список" } } else UUID.randomUUID().toString()
                // An edit always passes this check. A new id passes only while fewer than 32
                // schedules exist, so the 33rd save is refused.
                check(id in records || records.size < MAX_SCHEDULES) { "Можно сохранить до $MAX_SCHEDULES расписаний" }
                val schedule = decode(input, id)
                check(schedule.playlistId in availablePlaylistIds) { "Плейлист удалён или пуст. Выберите другой" }
                // Only the first conflicting schedule, in map order, is named in the message.
                records.values.firstOrNull { it.id != id && ContentScheduleTimes.overlaps(it, schedule) }?.let { conflict ->
                    error("Время пересекается с расписанием «${conflict.name}». Измените время или отключите одно расписание")
                }
                // Editing keeps the last run data of the previous version, so saving a schedule
                // does not erase its run history.
                records[id] = records[id]?.let { previous ->
                    schedule.copy(
                        lastOccurrence = previous.lastOccurrence,
                        lastResult = previous.lastResult,
                        lastAt = previous.lastAt,
                    )
                } ?: schedule
                "Расписание сохранено. Оно работает при открытом ВЕДРО на включённом ТВ"
            }
            "schedule-toggle" -> {
                require(input.keys().asSequence().toSet() == setOf("action", "scheduleId", "enabled")) { "Неверные параметры расписания" }
                val id = typedId(input, "scheduleId")
                val current = records[id] ?: error("Расписание уже удалено")
                val enabled = input.get("enabled") as? Boolean ?: throw IllegalArgumentException("Failed requirement.")
                // Disabling skips both the playlist check and the overlap check, so a schedule can
                // always be switched off.
                if (enabled) {
                    check(current.playlistId in availablePlaylistIds) { "Плейлист удалён или пуст. Выберите другой" }
                    val candidate = current.copy(enabled = true)
                    records.values.firstOrNull { it.id != id && ContentScheduleTimes.overlaps(it, candidate) }?.let { conflict ->
                        error("Время пересекается с расписанием «${conflict.name}»")
                    }
                }
                records[id] = current.copy(enabled = enabled)
                if (enabled) "Расписание включено. Запуск в следующее назначенное время" else "Расписание отключено"
            }
            "schedule-delete" -> {
                require(input.keys().asSequence().toSet() == setOf("action", "scheduleId")) { "Неверные параметры расписания" }
                check(records.remove(typedId(input, "scheduleId")) != null) { "Расписание уже удалено" }
                "Расписание удалено. Файлы и плейлист сохранены"
            }
            else -> throw IllegalArgumentException("Неизвестная команда расписания")
        }
        // The map is restored in place before the error is rethrown. The final catch then turns
        // the error into the free-space message.
        try { persist() } catch (e: Exception) { records.clear(); records.putAll(before); throw e }
        JSONObject().put("ok", true).put("message", message)
    } catch (e: IllegalArgumentException) {
        JSONObject().put("ok", false).put("message", e.message?.take(200) ?: "Неверные параметры расписания")
    } catch (e: IllegalStateException) {
        JSONObject().put("ok", false).put("message", e.message?.take(200) ?: "Расписание недоступно")
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("message", "Не удалось сохранить расписание. Проверьте свободное место на ТВ")
    }

    @Synchronized
    fun recordResult(id: String, occurrenceKey: String, result: String, timestamp: Long): Boolean {
        val existing = records[id] ?: return false
        // This guard comes after the lookup, but the map is empty whenever warning is set, so the
        // lookup already returns false in that case.
        if (warning.isNotEmpty()) return false
        // A bad key or timestamp throws out of this method instead of returning false, before
        // anything is changed.
        require(occurrenceKey.length <= 100 && timestamp >= 0)
        records[id] = existing.copy(
            lastOccurrence = occurrenceKey,
            lastResult = result.take(200),
            lastAt = timestamp,
        )
        // If the write fails, the previous entry is put back, so memory never differs from the
        // file.
        return try { persist(); true } catch (e: Exception) { records[id] = existing; false }
    }

    private fun persist() = ContentLibrary.atomicWrite(file, JSONObject().put("version", 1).put("schedules", JSONArray(records.values.map { it.json() })))

    companion object {
        const val MAX_SCHEDULES = 32
        const val POLICY = "Работает при открытом ВЕДРО на включённом ТВ. Пропущенные запуски не повторяются. Занятый экран не прерывается. Ручное управление отменяет текущий запуск расписания."

        // The value must be a JSON string, and ContentLibrary.validId decides whether it is
        // accepted.
        fun typedId(value: JSONObject, key: String): String = (value.get(key) as? String)?.also(ContentLibrary::validId) ?: throw IllegalArgumentException("Failed requirement.")

        fun decode(value: JSONObject, id: String): ContentSchedule {
            ContentLibrary.validId(id)
            val name = (value.get("name") as? String)?.takeIf { it.length <= 96 }?.let(ContentLibrary::cleanName) ?: throw IllegalArgumentException("Название: от 1 до 96 символов")
            val days = value.getJSONArray("days")
            require(days.length() in 1..7) { "Выберите дни недели" }
            // Days must be integral JSON numbers from 1 to 7. A value such as 3.0 is rejected even
            // though it is whole.
            val values = (0 until days.length()).map { (days.get(it).takeIf { day -> day is Int || day is Long } as? Number)?.toLong()?.takeIf { day -> day in 1..7 } ?: throw IllegalArgumentException("Failed requirement.") }
            require(values.distinct().size == values.size) { "Дни недели не должны повторяться" }
            val start = decodeMinute(value, "startMinutes")
            val end = decodeMinute(value, "endMinutes")
            // decode accepts an end before the start, for example 1320 to 120. How that range is
            // read is up to ContentScheduleTimes.
            require(start != end) { "Время начала и окончания должно различаться" }
            val enabled = value.get("enabled") as? Boolean ?: throw IllegalArgumentException("Failed requirement.")
            val pictureMode = (value.get("pictureMode") as? String)?.takeIf { it in setOf("fit", "fill") } ?: throw IllegalArgumentException("Failed requirement.")
            return ContentSchedule(id, name, typedId(value, "playlistId"), values.map(Long::toInt).toSet(), start, end, enabled, pictureMode)
        }

        // Minutes count from midnight, so 0 means 00:00 and 1439 means 23:59. Any non-integral
        // value or a value outside that range is rejected.
        private fun decodeMinute(value: JSONObject, key: String): Int = (value.get(key).takeIf { it is Int || it is Long } as? Number ?: throw IllegalArgumentException("Failed requirement.")).toLong().takeIf { it in 0..1439 }?.toInt() ?: throw IllegalArgumentException("Время должно быть в формате ЧЧ:ММ")
    }

    init {
        check(directory.isDirectory || directory.mkdirs())
        // A missing file leaves the map empty without setting a warning.
        if (file.isFile) try {
            val root = JSONObject(file.readText())
            require(root.getInt("version") == 1)
            val decoded = LinkedHashMap<String, ContentSchedule>()
            val entries = root.getJSONArray("schedules")
            require(entries.length() <= MAX_SCHEDULES)
            for (i in 0 until entries.length()) {
                val body = entries.getJSONObject(i)
                var schedule = decode(body, body.getString("id"))
                require(schedule.id !in decoded)
                // The run history fields are optional in the file, but they are checked with the
                // same limits that recordResult applies.
                val lastOccurrence = body.optString("lastOccurrence")
                require(lastOccurrence.length <= 100 && lastOccurrence.none(Char::isISOControl))
                val lastAt = body.optLong("lastAt")
                require(lastAt >= 0)
                schedule = schedule.copy(lastOccurrence = lastOccurrence, lastResult = body.optString("lastResult").take(200), lastAt = lastAt)
                decoded[schedule.id] = schedule
            }
            // Every pair of stored schedules is compared, at most 32 by 32. A single overlap
            // rejects the whole file.
            require(decoded.values.all { left -> decoded.values.all { right -> left.id == right.id || !ContentScheduleTimes.overlaps(left, right) } })
            // Entries are added only after the whole file has been validated, so a bad file never
            // leaves a partial load behind.
            records += decoded
        } catch (e: Exception) { warning = "Не удалось прочитать расписания. Сохранённый файл оставлен без изменений." }
    }
}
