/*
 * Asks a saved TV for its version status and caches the reported name. cancel, called from another
 * thread, sets a flag and closes the socket that connect hands to the callback. The flag is never
 * reset, so later checks on this instance throw InterruptedIOException.
 */
package ru.braririo.screen

import android.content.Context
import org.json.JSONException
import java.io.IOException
import java.io.InterruptedIOException
import javax.net.ssl.SSLSocket

class PairVersionClient(private val context: Context) {
    @Volatile private var socket: SSLSocket? = null
    @Volatile private var cancelled = false

    /** Закрывает текущий сокет проверки, чтобы прервать блокирующее чтение на другом потоке. */
    fun cancel() {
        cancelled = true
        runCatching { socket?.close() }
    }

    @Throws(IOException::class, JSONException::class)
    fun check(device: SavedDevice): PairTvVersion {
        // Ids must be exactly 64 uppercase hex characters; otherwise require throws
        // IllegalArgumentException before connecting.
        require(device.id.matches(Regex("[0-9A-F]{64}"))) { "Сначала сохраните проверенный телевизор" }
        if (cancelled) throw InterruptedIOException()
        try {
            return TvLink.connect(context, device) { active ->
                // Публикует сокет, чтобы cancel() мог его закрыть.
                socket = active
                // Covers cancel running before the socket was published, when its close found
                // null.
                if (cancelled) {
                    active.close()
                    throw InterruptedIOException()
                }
            }.use { link ->
                if (cancelled) throw InterruptedIOException()
                link.output.writeInt(ContentWire.STATUS)
                link.output.flush()
                val status = PairVersionPolicy.parseStatus(link.input.readUTF())
                if (cancelled) throw InterruptedIOException()
                // Reached only if not cancelled, so a late reply is not cached.
                PairVersionCache.save(context, device.id, status.name)
                status
            }
        } finally {
            // Cleared so a later cancel does not close a finished socket.
            socket = null
        }
    }
}
