/*
 * Holds one concrete occurrence of a schedule, and key identifies it by schedule id and date.
 */
package ru.braririo.screen

import java.time.LocalDate

data class ContentScheduleWindow(
    val schedule: ContentSchedule,
    val date: LocalDate,
    val startAt: Long,
    val endAt: Long,
) {
    val key: String
        get() = "${schedule.id}:$date"
}
