/*
 * A check is due on the first attempt, after a version change, if the clock went back, or after
 * six hours.
 */
package ru.braririo.screen

object UpdateSchedule {
    private const val INTERVAL = 6L * 60 * 60 * 1000

    fun due(
        now: Long,
        lastAttempt: Long,
        checkedVersion: Int,
        installedVersion: Int,
    ): Boolean =
        lastAttempt <= 0 || checkedVersion != installedVersion ||
            now < lastAttempt || now - lastAttempt >= INTERVAL
}
