/*
 * Runs playlists on schedule while the screen is open: the caller polls tick, which checks the
 * tracked window against the store and current playback, then starts any window whose start fell
 * since the previous tick. Every outcome goes to the store through recordResult, keyed by schedule
 * id and window key. open must come before tick, since tick does nothing until then, and close
 * stops any show this engine started.
 */
package ru.braririo.screen

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class ContentScheduleEngine(
    private val store: ContentSchedules,
    private val isBusy: () -> Boolean,
    private val playlistAvailable: (String) -> Boolean,
    private val start: (ContentSchedule) -> Boolean,
    private val ownsPlayback: (ContentSchedule) -> Boolean,
    private val stop: () -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
    private val zone: () -> ZoneId = ZoneId::systemDefault
) {
    /**
     * Empty string while no scheduled show is tracked.
     */
    val activeScheduleId: String get() = active?.schedule?.id.orEmpty()
    private var active: ContentScheduleWindow? = null
    /**
     * Time of the previous tick: a window is due when its start lies after this and at or before
     * now.
     */
    private var cursor = 0L
    private var opened = false
    /**
     * Zone id seen at the last tick; when it changes, the tracked show stops and that tick starts
     * nothing.
     */
    private var timezone = ""

    /**
     * Repeat calls keep the existing cursor and zone, so they don't move the point due windows are
     * counted from.
     */
    fun open() {
        if (!opened) {
            opened = true
            cursor = now()
            timezone = zone().id
        }
    }

    fun close() {
        opened = false
        finish("Показ завершён: ВЕДРО закрыто или свёрнуто")
    }

    /**
     * Drops tracking without calling stop, because manual control has already taken playback.
     */
    fun manualOverride() {
        val window = active ?: return
        active = null
        store.recordResult(window.schedule.id, window.key, "Запуск отменён ручным управлением", now())
    }

    fun tick() {
        if (!opened) return
        val instant = now()
        val currentZone = zone()
        val previous = cursor
        cursor = instant
        // The first matching branch wins, so a show already taken over by someone else is only
        // recorded, not stopped.
        active?.let { current ->
            val latest = store.plans().firstOrNull { it.id == current.schedule.id }
            when {
                !ownsPlayback(current.schedule) -> {
                    active = null
                    store.recordResult(
                        current.schedule.id,
                        current.key,
                        "Показ завершён или заменён вручную",
                        instant
                    )
                }
                latest == null || !latest.enabled || !playlistAvailable(current.schedule.playlistId) ->
                    finish("Показ остановлен: расписание отключено или плейлист удалён")
                // Compare the schedule settings only, ignoring its run history
                latest.copy(lastOccurrence = "", lastResult = "", lastAt = 0) !=
                    current.schedule.copy(lastOccurrence = "", lastResult = "", lastAt = 0) ->
                    finish("Показ остановлен: расписание изменено")
                // instant < previous means the clock moved backwards.
                currentZone.id != timezone || instant < previous -> finish("Показ остановлен: изменилось время на ТВ")
                instant >= current.endAt -> finish("Показ по расписанию завершён")
            }
        }
        if (currentZone.id != timezone) {
            timezone = currentZone.id
            return
        }
        // Clock went back or jumped too far: resync without starting anything
        if (instant <= previous || instant - previous > MAX_TICK_GAP) {
            timezone = currentZone.id
            return
        }
        val today = Instant.ofEpochMilli(instant).atZone(currentZone).toLocalDate()
        // Windows for both yesterday's and today's dates are built, so a start just before
        // midnight is still caught by a tick just after it; ones matching lastOccurrence were
        // already handled.
        store.plans().flatMap { plan ->
            (-1..0).mapNotNull { offset ->
                ContentScheduleTimes.window(plan, today.plusDays(offset.toLong()), currentZone)
            }
        }.filter { it.startAt in (previous + 1)..instant && it.key != it.schedule.lastOccurrence }
            .sortedWith(compareBy<ContentScheduleWindow> { it.startAt }.thenBy { it.schedule.id })
            .forEach { window ->
                val result = when {
                    // Example: a start at 10:00:05 seen at 10:00:40 is 35 s late, over the 30 s
                    // grace, so it is skipped.
                    instant - window.startAt > START_GRACE -> "Запуск пропущен: назначенное время прошло"
                    !playlistAvailable(window.schedule.playlistId) -> "Запуск пропущен: плейлист удалён или пуст"
                    // Only the first of several windows due in one tick can start, since active is
                    // set right after it does.
                    active != null || isBusy() -> "Запуск пропущен: экран занят. Ручной показ не прерван"
                    else -> "Запуск по расписанию"
                }
                // start runs only when the store reports this window key as claimed; a failed
                // start then overwrites the result.
                val claimed = store.recordResult(window.schedule.id, window.key, result, instant)
                if (claimed && result == "Запуск по расписанию") {
                    // An exception thrown by start counts the same as start returning false.
                    if (runCatching { start(window.schedule) }.getOrDefault(false)) {
                        active = window
                    } else {
                        store.recordResult(window.schedule.id, window.key, "Не удалось запустить плейлист", instant)
                    }
                }
            }
    }

    private fun finish(reason: String) {
        val window = active ?: return
        active = null
        // stop is skipped when playback is no longer ours, so a manual show isn't cut off.
        if (ownsPlayback(window.schedule)) stop()
        store.recordResult(window.schedule.id, window.key, reason, now())
    }

    companion object {
        const val MAX_TICK_GAP: Long = 90_000L
        const val START_GRACE: Long = 30_000L
    }
}
