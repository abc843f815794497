/*
 * Bounded first-in-first-out queue of HID keys; offer refuses new keys once capacity is reached,
 * and poll returns the oldest.
 */
package ru.braririo.screen

class HidKeyQueue(private val capacity: Int = 32) {
    private val keys = ArrayDeque<HidReports.Key>()
    val size: Int get() = keys.size

    fun offer(key: HidReports.Key): Boolean {
        if (keys.size >= capacity) return false
        keys.addLast(key)
        return true
    }

    fun poll(): HidReports.Key? = keys.removeFirstOrNull()
    fun clear() = keys.clear()
}
