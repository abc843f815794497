/*
 * Turns a ContentSchedule's days and start/end minutes into epoch-millisecond windows for a date
 * in a zone, finds the next upcoming one, and tests two schedules for weekly overlap. next calls
 * window for consecutive dates, while overlaps uses minute-of-week intervals that ignore zones.
 */
package ru.braririo.screen

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale

internal object ContentScheduleTimes {
    fun window(
        schedule: ContentSchedule,
        date: LocalDate,
        zone: ZoneId,
    ): ContentScheduleWindow? {
        // Days follow DayOfWeek.value, so 1 is Monday and 7 is Sunday.
        if (!schedule.enabled || date.dayOfWeek.value !in schedule.days) return null
        val start = date.windowAt(zone, schedule.startMinutes)
        // An end before the start crosses midnight, so 23:00–01:00 ends on the next date.
        val endDate = if (schedule.endMinutes < schedule.startMinutes) {
            date.plusDays(1)
        } else {
            date
        }
        val end = endDate.windowAt(zone, schedule.endMinutes)
        // Equal start and end minutes produce no window.
        return if (end > start) {
            ContentScheduleWindow(schedule, date, start, end)
        } else {
            null
        }
    }

    fun next(
        schedule: ContentSchedule,
        timestamp: Long,
        zone: ZoneId,
    ): ContentScheduleWindow? = if (schedule.enabled) {
        // Offsets 0..8 cover nine dates, so a later week's match is still found after the window
        // recorded in lastOccurrence is skipped.
        val today = Instant.ofEpochMilli(timestamp).atZone(zone).toLocalDate()
        (0..8).mapNotNull { offset -> window(schedule, today.plusDays(offset.toLong()), zone) }
            .firstOrNull { it.startAt > timestamp && it.key != schedule.lastOccurrence }
    } else {
        null
    }

    fun overlaps(first: ContentSchedule, second: ContentSchedule): Boolean =
        first.enabled && second.enabled && first.weekIntervals().any { left ->
            second.weekIntervals().any { right -> left.first < right.second && right.first < left.second }
        }

    fun time(minutes: Int): String = "%02d:%02d".format(Locale.ROOT, minutes / 60, minutes % 60)

    fun days(values: Set<Int>): String =
        values.sorted().joinToString(", ") { listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")[it - 1] }

    // Minute-of-week intervals; a window running past the end of the week wraps to its start.
    private fun ContentSchedule.weekIntervals(): List<Pair<Int, Int>> = days.flatMap { day ->
        val base = (day - 1) * 1_440
        val start = base + startMinutes
        // Example: Sunday 23:00–01:00 gives 10020 to 10140, which is split into 10020–10080 and
        // 0–60.
        val rawEnd = base + endMinutes + if (endMinutes < startMinutes) 1_440 else 0
        if (rawEnd <= 10_080) listOf(start to rawEnd) else listOf(start to 10_080, 0 to rawEnd - 10_080)
    }

    /**
     * minutes must be in 0..1439 or LocalTime.of throws; in a DST fall-back overlap the earlier
     * offset is used.
     */
    private fun LocalDate.windowAt(zone: ZoneId, minutes: Int): Long =
        LocalDateTime.of(this, LocalTime.of(minutes / 60, minutes % 60)).atZone(zone).withEarlierOffsetAtOverlap()
            .toInstant().toEpochMilli()
}
