/*
 * Blocks a background thread for a bounded window while a discovery scan runs on the main looper,
 * returning the saved device with the host of the first candidate whose id matches, or null. The
 * main-thread callbacks release a one-count latch on a match, when the scan finishes, or when the
 * caller is already inactive.
 */
package ru.braririo.screen

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal object TrustedTvReconnect {
    private const val WINDOW_MS = 8500L

    fun resolve(
        context: Context,
        saved: SavedDevice,
        timeoutMs: Long = WINDOW_MS,
        active: () -> Boolean,
    ): SavedDevice? {
        // Waiting on the main thread would deadlock, since the scan itself is posted there.
        check(Looper.myLooper() != Looper.getMainLooper())

        val result = AtomicReference<SavedDevice?>(null)
        val discoveryRef = AtomicReference<DeviceDiscovery?>(null)
        val done = CountDownLatch(1)
        val main = Handler(Looper.getMainLooper())

        main.post {
            if (!active()) {
                done.countDown()
                return@post
            }

            val discovery = DeviceDiscovery(context.applicationContext)
            discoveryRef.set(discovery)
            discovery.scan(
                found = { candidate ->
                    // Только этот сохранённый id и только его актуальный адрес.
                    if (active() && candidate.id == saved.id &&
                        result.compareAndSet(null, saved.copy(host = candidate.host))
                    ) {
                        // compareAndSet lets only the first matching candidate close the scan and
                        // count down; later matches are ignored.
                        discovery.close()
                        done.countDown()
                    }
                },
                finished = { done.countDown() },
            )
        }

        try {
            // The timeout is clamped to 200..8500 ms, so 0 still waits 200 ms and 20000 waits 8500
            // ms.
            val deadline = SystemClock.elapsedRealtime() + timeoutMs.coerceIn(200, WINDOW_MS)
            while (active() && SystemClock.elapsedRealtime() < deadline) {
                if (done.await(200, TimeUnit.MILLISECONDS)) break
            }
            // A result found just before the caller became inactive is discarded.
            return result.get()?.takeIf { active() }
        } finally {
            main.post { discoveryRef.get()?.close() }
        }
    }
}
