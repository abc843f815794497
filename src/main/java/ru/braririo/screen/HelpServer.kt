/*
 * Runs one time-limited TLS help session on a background thread. start accepts up to five
 * connections. Each must come from a site-local or loopback address, send the magic number, the
 * pairing code and an operator name, and then be approved through the approve callback. Once one
 * is approved, the listener closes and that connection serves status and panel commands until
 * quit, close or expiry. close returns early after its first run, also runs when the thread ends,
 * and each stage is reported through changed.
 */
package ru.braririo.screen

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.json.JSONObject

class HelpServer(
    private val snapshot: () -> JSONObject,
    private val panel: (Boolean) -> Unit,
    private val approve: (String, (Boolean) -> Unit) -> Unit,
    private val changed: (String) -> Unit
) : Closeable {
    /**
     * Volatile because close may run on the main thread while the worker thread assigns these.
     */
    @Volatile private var listener: SSLServerSocket? = null
    @Volatile private var client: SSLSocket? = null
    @Volatile private var decision: CountDownLatch? = null
    @Volatile private var closed = false
    @Volatile var fingerprint: String = ""
        private set
    /**
     * Zero-padded eight digits, so a draw of 42 becomes 00000042; Locale.ROOT keeps the digits
     * ASCII.
     */
    val code = "%08d".format(Locale.ROOT, SecureRandom().nextInt(100_000_000))
    private val main = Handler(Looper.getMainLooper())
    /**
     * Counted from construction, not from start, on a clock that wall-clock changes do not move.
     */
    private val expiry = SystemClock.elapsedRealtime() + 600_000

    fun start() {
        // close cancels this pending call through removeCallbacksAndMessages.
        main.postDelayed({ close() }, 600_000)
        thread(name = "braririo-help") {
            try {
                val listening = LocalTls.listen(PORT)
                listener = listening.socket
                fingerprint = listening.pin
                // close may have run while listen was still running, when listener was null, so
                // the socket is closed here instead.
                if (closed) {
                    listening.socket.close()
                    return@thread
                }
                changed("Ожидание ПК · до 10 минут")
                var attempts = 0
                // Every accepted connection counts, at most five per server
                while (!closed && attempts < 5) {
                    val accepted = listening.socket.accept() as SSLSocket
                    client = accepted
                    attempts += 1
                    try {
                        handle(accepted, listening)
                    } catch (_: Exception) {
                    } finally {
                        runCatching { accepted.close() }
                        client = null
                    }
                    // The listener is closed once a session has been granted
                    if (listening.socket.isClosed) break
                }
            } catch (_: Exception) {
            } finally { close() }
        }
    }

    private fun handle(connection: SSLSocket, listener: LocalTls.Listener) {
        // A failed require throws, which start catches; the socket is then closed and the attempt
        // still counts.
        require(connection.inetAddress.isSiteLocalAddress || connection.inetAddress.isLoopbackAddress)
        connection.soTimeout = 8_000
        connection.startHandshake()
        val input = DataInputStream(BufferedInputStream(connection.inputStream))
        val output = DataOutputStream(connection.outputStream)
        require(input.readInt() == MAGIC)
        val receivedCode = input.readUTF()
        // MessageDigest.isEqual is used for the code comparison instead of ==.
        require(MessageDigest.isEqual(receivedCode.toByteArray(), code.toByteArray()))
        val operator = input.readUTF()
        require(operator.length in 1..40 && operator.all { it.isLetterOrDigit() || it in " ._-" })
        val answer = CountDownLatch(1)
        decision = answer
        val approved = AtomicBoolean(false)
        val done = AtomicBoolean(false)
        // Only the first answer counts; once done is set after the wait, late answers are ignored.
        approve(operator) { value -> if (done.compareAndSet(false, true)) { approved.set(value); answer.countDown() } }
        val completed = answer.await(60, TimeUnit.SECONDS)
        done.set(true)
        decision = null
        // A timeout gives completed false. A close during the wait releases the latch but sets
        // closed. Either way the answer is false.
        val accepted = completed && approved.get() && !closed
        output.writeBoolean(accepted)
        output.flush()
        if (!accepted) return
        // With the listener closed, start's loop breaks after this handler returns, so no further
        // clients are accepted.
        listener.socket.close()
        changed("ПК подключён · доступ ограничен")
        connection.soTimeout = 30_000
        // Each readUTF waits at most 30 s; a silent client causes a timeout exception that ends
        // the session.
        loop@ while (!closed && SystemClock.elapsedRealtime() < expiry) {
            val reply = when (input.readUTF()) {
                "status" -> snapshot()
                "panel-off" -> { panel(false); JSONObject().put("ok", true) }
                "panel-on" -> { panel(true); JSONObject().put("ok", true) }
                "quit" -> break@loop
                else -> JSONObject().put("error", "unsupported_command")
            }
            // writeUTF allows 65535 encoded bytes; 12000 chars at up to 3 bytes each is at most
            // 36000.
            output.writeUTF(reply.toString().take(12_000))
            output.flush()
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        main.removeCallbacksAndMessages(null)
        // Releases a pending approval wait so handle goes on to send a refusal.
        decision?.countDown()
        runCatching { client?.close() }
        runCatching { listener?.close() }
        changed("Помощь с ПК отключена")
    }

    companion object {
        const val PORT = 48_734
        const val MAGIC = 0x56444831
    }
}
