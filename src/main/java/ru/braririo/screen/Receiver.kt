/*
 * Runs a TLS receiver on a background thread that serves one phone at a time and plays its screen
 * stream on the TV. start() accepts connections in a loop and hands each one to receive().
 * receive() authenticates the device, asks the user for consent when the device is not yet
 * trusted, and then decodes stream packets until the stream ends or the connection fails.
 * disconnect() and close() may be called from other threads; they act through the volatile socket
 * fields and the consent latch. The constructor callbacks report the pairing code, consent
 * requests, status text, video size and statistics.
 */
package ru.braririo.screen

import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.abs

class Receiver(
    private val trusted: DeviceStore,
    private val surface: () -> Surface?,
    private val ready: (String) -> Unit,
    private val request: (String, (Boolean, Boolean) -> Unit) -> Unit,
    private val status: (String) -> Unit,
    private val format: (Int, Int) -> Unit,
    private val statistics: (String) -> Unit
) {
    @Volatile private var closed = false
    @Volatile private var listener: javax.net.ssl.SSLServerSocket? = null
    @Volatile private var client: javax.net.ssl.SSLSocket? = null
    @Volatile private var consentLatch: CountDownLatch? = null
    private var worker: Thread? = null

    fun start() {
        worker = thread(name = "braririo-receiver", isDaemon = false) {
            try {
                val tls = LocalTls.listen()
                listener = tls.socket
                // If close() ran before listener was assigned, its listener?.close() closed
                // nothing, so the socket is closed here instead.
                if (closed) { tls.socket.close(); return@thread }
                ready(tls.code)
                while (!closed) {
                    // accept() blocks until a phone connects; close() closing the listener makes
                    // it throw, and the outer catch ends the thread.
                    val socket = tls.socket.accept() as javax.net.ssl.SSLSocket
                    client = socket
                    // An EOFException means the peer closed the stream, so it is reported as a
                    // plain disconnect rather than a failure.
                    try { receive(socket, tls.pin) }
                    catch (_: EOFException) { if (!closed) status("Телефон отключён. Готов к подключению") }
                    catch (error: Exception) {
                        Log.w("BraririoScreen", "Receive failed: ${error.javaClass.simpleName}: ${error.message}")
                        if (!closed) status("Соединение завершено. Подключитесь заново")
                    } finally { runCatching { socket.close() }; client = null }
                }
            } catch (error: Exception) {
                if (!closed) status("Приёмник недоступен: ${error.message}")
            }
        }
    }

    private fun receive(socket: javax.net.ssl.SSLSocket, tvPin: String) {
        // Only peers on a private network or loopback are accepted; any other address throws
        // IllegalArgumentException, which start() handles as a failed receive.
        require(socket.inetAddress.isSiteLocalAddress || socket.inetAddress.isLoopbackAddress)
        socket.tcpNoDelay = true
        // The 7 s read timeout covers only the handshake and proof exchange; it is raised once the
        // device is allowed.
        socket.soTimeout = 7000
        socket.startHandshake()
        val input = DataInputStream(BufferedInputStream(socket.getInputStream(), 64 * 1024))
        val output = DataOutputStream(socket.getOutputStream())
        // Protocol magic followed by protocol version
        require(input.readInt() == Wire.MAGIC && input.readInt() == Wire.VERSION) { "Обновите приложение на обоих устройствах" }
        val name = input.readUTF()
        require(name.length in 1..64 && name.none(Character::isISOControl))
        // A fresh 32-byte challenge is used for each connection, and the signature must cover the
        // challenge together with the TV pin and the device name.
        val challenge = ByteArray(32).also(SecureRandom()::nextBytes)
        output.write(challenge); output.flush()
        val publicKey = DeviceAuth.readBytes(input, 512)
        val signature = DeviceAuth.readBytes(input, 128)
        require(DeviceAuth.verify(publicKey, DeviceAuth.transcript(challenge, tvPin, name), signature)) { "Invalid device proof" }
        val id = DeviceAuth.id(publicKey)
        var allowed = trusted.contains(id)
        // A device that is already trusted reports remember as true to the phone without asking.
        var remember = allowed
        if (!allowed) {
            val latch = CountDownLatch(1)
            consentLatch = latch
            // The answer may arrive on another thread, so this thread waits on the latch.
            // disconnect() can release the latch early, and allowed then stays false.
            request("$name · ${socket.inetAddress.hostAddress}") { yes, always ->
                allowed = yes; remember = yes && always; latch.countDown()
            }
            val answered = latch.await(60, TimeUnit.SECONDS)
            consentLatch = null
            if (!answered || closed) allowed = false
            if (allowed && remember) trusted.save(SavedDevice(id, name))
        }
        // The reply is a single false on refusal; on success it is true, followed by the remember
        // flag and the TV's make and model, trimmed to 64 characters with control characters
        // removed.
        output.writeBoolean(allowed && !closed)
        if (allowed && !closed) {
            output.writeBoolean(remember)
            output.writeUTF("${Build.MANUFACTURER} ${Build.MODEL}".filterNot(Char::isISOControl).take(64))
        }
        output.flush()
        if (!allowed || closed) { status("Подключение не разрешено"); return }
        status("Ожидание разрешения на телефоне")
        // The longer timeout applies until the first CONFIG packet, which lowers it to 12 s.
        socket.soTimeout = 65_000
        var sync: SyncedPlayback? = null
        var video: VideoPlayback? = null
        var priorFrames = 0L
        var stats: StreamMetrics? = null
        var width = 0
        var height = 0
        var started = false
        var configPacket: Wire.Packet? = null
        // Both playback objects close the socket on error, so the blocking Wire.read fails and the
        // packet loop ends.
        fun start(hasAudio: Boolean) {
            val target = surface() ?: throw IOException("Экран телевизора закрыт")
            sync = SyncedPlayback(target, hasAudio) { runCatching { socket.close() } }
            video = VideoPlayback(sync!!.inputSurface, hasAudio, format) { runCatching { socket.close() } }
        }
        fun stop() {
            // Frames are added to priorFrames before teardown, so the statistics keep counting
            // across pipeline rebuilds.
            priorFrames += video?.frames?.get() ?: 0L
            runCatching { sync?.pause() }; runCatching { video?.close() }; runCatching { sync?.close() }
            sync = null; video = null
        }
        var audiblePackets = 0L
        try {
            var lastStats = 0L
            var lastFeedback = 0L
            while (!closed && !socket.isClosed) {
                val packet = Wire.read(input)
                if (packet.type == Wire.END) break
                if (packet.type == Wire.CONFIG) {
                    val config = Wire.parseConfig(packet.data)
                    width = config.width; height = config.height
                    // Only the first CONFIG builds the pipeline; later CONFIG packets are passed
                    // to the existing decoder.
                    if (sync == null) start((packet.flags and Wire.HAS_AUDIO) != 0)
                    if (stats == null) {
                        lastStats = SystemClock.elapsedRealtime()
                        stats = StreamMetrics(lastStats)
                    }
                    started = true
                    video!!.submit(packet)
                    socket.soTimeout = 12_000
                    // The last CONFIG packet is kept so that a rebuilt decoder can be configured
                    // again without the sender.
                    configPacket = packet
                    status("Подключено · TLS")
                } else if (packet.type == Wire.VIDEO) {
                    (video ?: throw IOException("Нет параметров видео")).submit(packet)
                } else if (packet.type == Wire.AUDIO) {
                    val playback = sync ?: throw IOException("Нет параметров потока")
                    playback.audio(packet)
                    // The data is read as 16-bit little-endian samples, and a trailing odd byte is
                    // ignored. For example, samples of 10, -70 and 5 make the packet audible,
                    // because |-70| > 64.
                    val samples = java.nio.ByteBuffer.wrap(packet.data)
                        .order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    var audible = false
                    while (samples.hasRemaining()) {
                        if (abs(samples.get().toInt()) > 64) audible = true
                    }
                    if (audible) audiblePackets++
                } else if (packet.type == Wire.NOTE) {
                    // When audio ends during playback with sound, the pipeline is rebuilt without
                    // audio and the saved CONFIG is resubmitted.
                    if ((packet.flags and Wire.AUDIO_ENDED) != 0 && sync?.withAudio == true) {
                        stop(); start(false); configPacket?.let { video!!.submit(it) }
                    }
                    status(String(packet.data, Charsets.UTF_8).take(160))
                }
                val now = SystemClock.elapsedRealtime()
                stats?.received(packet.data.size)
                // Report the decoded position back to the sender
                if (packet.type == Wire.PING || (started && now - lastFeedback >= 250)) {
                    Wire.write(output, Wire.Packet(Wire.FEEDBACK, video?.decodedPts?.get() ?: 0L, 0, ByteArray(0)))
                    lastFeedback = now
                }
                // Statistics go out roughly once per second, with placeholder text until the first
                // CONFIG creates stats.
                if (now - lastStats > 1000) {
                    statistics(stats?.sample(now, priorFrames + (video?.frames?.get() ?: 0L), width, height, sync?.withAudio == true, sync?.queuedMs() ?: 0, sync?.resets ?: 0) ?: "Ожидание потока")
                    Log.d("BraririoScreen", "AV audioQueueMs=${sync?.queuedMs()} resets=${sync?.resets} audiblePackets=$audiblePackets")
                    lastStats = now
                }
            }
        } finally {
            stop()
            // The video size is reset only if a stream actually started.
            if (started) { format(0, 0); if (!closed) status("Готов к подключению · TLS") }
        }
    }

    /**
     * Closing the client makes the blocked read throw, and counting down the latch releases any
     * pending consent wait.
     */
    fun disconnect() { runCatching { client?.close() }; consentLatch?.countDown() }
    /**
     * closed is set first so that the loops and status messages already see it when the sockets
     * close.
     */
    fun close() { closed = true; disconnect(); runCatching { listener?.close() } }
}
