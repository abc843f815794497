/*
 * Caps the total bytes of queued audio buffers. Each id reserves its size once, and consumed or
 * clear releases it, with every call synchronized.
 */
package ru.braririo.screen

class AudioQueueBudget(private val maximumBytes: Int) {
    private val buffers = mutableMapOf<Int, Int>()
    private var bytes = 0

    @Synchronized fun reserve(id: Int, size: Int): Boolean {
        require(size > 0 && id !in buffers)
        if (size > maximumBytes - bytes) return false
        buffers[id] = size
        bytes += size
        return true
    }

    @Synchronized fun consumed(id: Int) {
        // An unknown or already consumed id leaves the count unchanged.
        bytes -= buffers.remove(id) ?: return
    }

    @Synchronized fun clear() {
        buffers.clear()
        bytes = 0
    }

    @Synchronized fun queuedBytes() = bytes
}
