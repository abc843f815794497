/*
 * Runs thumbnail work on one daemon thread. Each submit discards whatever is still waiting, so at
 * most one task runs and one waits. Closing interrupts the running task.
 */
package ru.braririo.screen

import java.io.Closeable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Keeps only the newest task waiting for a single background thread. */
class LatestThumbnailTasks : Closeable {
    /**
     * The queue holds only one task. DiscardOldestPolicy makes a submit that races a full queue
     * evict the waiting task instead of throwing.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(1),
        ThreadFactory { runnable -> Thread(runnable, "braririo-thumbnails").apply { isDaemon = true } },
        ThreadPoolExecutor.DiscardOldestPolicy(),
    )

    @Synchronized
    fun submit(task: () -> Unit) {
        if (executor.isShutdown) return
        // Clearing before execute means only the newest task waits. A task that is already running
        // is left to finish.
        executor.queue.clear()
        executor.execute(Runnable { task() })
    }

    @Synchronized
    fun cancelPending() {
        executor.queue.clear()
    }

    @Synchronized
    override fun close() {
        executor.queue.clear()
        // shutdownNow interrupts a running task. Any later submit returns early at the isShutdown
        // check.
        executor.shutdownNow()
    }
}
