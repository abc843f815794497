/*
 * Runs a TLS listener that admits at most three phone connections at a time and serves them on a
 * three-thread pool. start spawns the accept thread, which also posts discovery advertising to the
 * main looper. Each accepted socket goes to handle, which checks the preamble and picks the legacy
 * or nearby handshake by version. It then loops over opcodes, dispatching to the ink, media,
 * command, snapshot and library callbacks. The clients and decisions sets are shared with close
 * and disconnect, which close sockets and release pending approval waits. close sets the closed
 * flag first, so loops and late callbacks stop.
 */
package ru.braririo.screen

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * approve and approveNearby get the peer name (and, for nearby, a pairing code) plus a callback
 * taking (accepted, remember); the Closeable returned by approveNearby is closed once pairing
 * ends.
 */
class ContentServer(
    private val context: Context,
    private val approve: (String, (Boolean, Boolean) -> Unit) -> Unit,
    private val ink: (List<InkDocument.Stroke>) -> Unit,
    private val media: (File, String) -> Unit,
    private val command: (Int, Int) -> Unit,
    private val snapshot: () -> JSONObject,
    private val contentCommand: ((JSONObject) -> JSONObject)? = null,
    private val approveNearby: ((String, String, (Boolean, Boolean) -> Unit) -> Closeable)? = null
) : Closeable {

    /**
     * Sockets currently owned by a worker; the accept loop refuses new connections while three are
     * present.
     */
    private val clients = ConcurrentHashMap.newKeySet<SSLSocket>()
    /**
     * Latches of approval waits in progress; disconnect counts them down so a pending handshake
     * stops waiting instead of running out its 60 seconds.
     */
    private val decisions = ConcurrentHashMap.newKeySet<CountDownLatch>()
    /**
     * Three threads match the three-client cap, so an accepted socket normally gets a thread right
     * away.
     */
    private val workers = Executors.newFixedThreadPool(3)
    /**
     * Phone ids saved after an approval with "remember"; a hit lets the legacy handshake skip the
     * prompt.
     */
    private val trusted = DeviceStore(context, "phones")

    /**
     * Volatile because close reads it from another thread than the one that sets it.
     */
    @Volatile private var listener: SSLServerSocket? = null
    private var discovery: DeviceDiscovery? = null

    @Volatile private var closed = false

    /**
     * Set only when the accept thread fails while the server is not closed.
     */
    @Volatile var failure: String? = null
        private set

    private val library by lazy { ContentLibrary.get(context) }

    /**
     * Each call starts a new listener thread, so call it once per instance.
     */
    fun start() {
        thread(name = "braririo-content-listen") {
            try {
                val server = LocalTls.listen(ContentWire.PORT)
                listener = server.socket
                // If close ran before the listener was published, close saw null, so the socket is
                // closed here instead.
                if (closed) return@thread server.socket.close()
                // Discovery is created on the main looper, and runCatching keeps an advertising
                // failure from affecting the listener.
                Handler(Looper.getMainLooper()).post {
                    if (!closed) runCatching {
                        val nearbyEnabled = approveNearby != null
                        discovery = DeviceDiscovery(context).also { it.advertise(server.pin, nearbyEnabled) }
                    }
                }
                while (!closed) {
                    val socket = server.socket.accept() as SSLSocket
                    // Rejects the connection outright when closing or when three clients are
                    // already served.
                    if (closed || clients.size >= 3) { socket.close(); continue }
                    clients += socket
                    try {
                        workers.execute {
                            // Any exception from handle, including failed require checks, just
                            // ends that connection; finally always frees the slot and closes the
                            // socket.
                            try { handle(socket, server.pin) } catch (_: Exception) {
                            } finally { clients.remove(socket); runCatching { socket.close() } }
                        }
                    } catch (_: RejectedExecutionException) {
                        // Execution is rejected once close has shut the pool down.
                        clients.remove(socket)
                        socket.close()
                    }
                }
            } catch (_: Exception) {
                // Closing the listener makes accept throw; since closed is then true, no failure
                // is reported.
                if (!closed) failure = "Канал холста и медиа недоступен"
            }
        }
    }

    private fun handle(socket: SSLSocket, pin: String) {
        // Only private-range or loopback peers are served; otherwise the connection ends here.
        require(socket.inetAddress.isSiteLocalAddress || socket.inetAddress.isLoopbackAddress)
        socket.tcpNoDelay = true
        // 8-second read timeout covers the TLS handshake and authentication until raised at 105.
        socket.soTimeout = 8000
        socket.startHandshake()
        val input = DataInputStream(socket.getInputStream().buffered())
        val output = DataOutputStream(socket.getOutputStream().buffered())
        // Protocol magic sent by the phone before anything else
        require(input.readInt() == ContentWire.MAGIC)
        val version = input.readInt()
        // NearbyPairingAuth.VERSION selects the nearby handshake; TRUSTED_VERSION selects the
        // legacy one without a prompt, so only already-trusted phones pass; VERSION selects legacy
        // with a prompt.
        require(version == ContentWire.VERSION || version == NearbyPairingAuth.VERSION || version == ContentWire.TRUSTED_VERSION)
        // Peer name must be 1 to 64 characters with no control characters, since it is shown in
        // prompts and saved.
        val peer = input.readUTF(); require(peer.isNotEmpty() && peer.length < 65 && peer.none { it.isISOControl() })
        val session = if (version == NearbyPairingAuth.VERSION) authenticateNearby(socket, input, output, pin, peer)
            else authenticateLegacy(socket, input, output, pin, peer, version != ContentWire.TRUSTED_VERSION)
        // Null means refused; returning lets the worker close the socket.
        if (session == null) return
        // A phone idle for more than 15 seconds between requests times out and is dropped.
        socket.soTimeout = 15000
        while (!closed && !socket.isClosed) {
            val op = input.readInt()
            when (op) {
                ContentWire.INK -> { val size = input.readInt(); require(size in 8..1_220_000); ink(InkCodec.decode(ByteArray(size).also(input::readFully))); output.writeBoolean(true) }
                ContentWire.MEDIA -> {
                    val type = input.readUTF(); require(type in ContentWire.mediaTypes)
                    var remaining = input.readLong(); require(remaining in 1L..ContentWire.MAX_MEDIA)
                    // Requires free cache space above the size plus a 32 MiB margin: a 100 MiB
                    // file needs more than 132 MiB free.
                    require(context.cacheDir.usableSpace > remaining + 32 * 1024 * 1024)
                    val temp = File.createTempFile("braririo-media-", ".part", context.cacheDir)
                    var ok = false
                    try {
                        val digest = MessageDigest.getInstance("SHA-256")
                        val buffer = ByteArray(64 * 1024)
                        // Five-minute limit on the whole transfer, separate from the 15-second
                        // per-read timeout.
                        val deadline = SystemClock.elapsedRealtime() + 300_000
                        FileOutputStream(temp).use { file ->
                            while (remaining > 0) {
                                if (SystemClock.elapsedRealtime() > deadline) throw IOException("Transfer timed out")
                                // Never reads past the body, so the trailing digest stays unread:
                                // with 70,000 remaining, reads are capped at 65,536 and then at
                                // 4,464.
                                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                                if (read < 0) throw EOFException()
                                file.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                remaining -= read
                            }
                        }
                        val expected = ByteArray(32).also(input::readFully)
                        // A digest mismatch fails here and finally deletes the temp file.
                        require(MessageDigest.isEqual(expected, digest.digest()))
                        if (closed) throw IOException("Closed")
                        // On success the file passes to the media callback and is not deleted.
                        media(temp, type)
                        output.writeBoolean(true)
                        ok = true
                    } finally {
                        if (!ok) temp.delete()
                    }
                }
                ContentWire.STATUS -> output.writeUTF(snapshot().put("version", "1.1.0").put("versionCode", 34).put("contentProtocol", 1)
                    .put("capabilities", JSONArray(ContentLibrary.CAPABILITIES)).put("limits", library.limits()).toString())
                // These commands carry no argument, so 0 is passed.
                ContentWire.PAUSE, ContentWire.PLAY, ContentWire.CLEAR -> { command(op, 0); output.writeBoolean(true) }
                ContentWire.SEEK -> { val delta = input.readInt(); require(delta == -10 || delta == 10); command(ContentWire.SEEK, delta); output.writeBoolean(true) }
                // libraryReply turns library errors into ok:false replies and keeps the connection
                // open; require failures outside it end the connection.
                ContentWire.UPLOAD_BEGIN -> { val request = ContentWire.readJson(input); require(request.toString().length <= 2048); ContentWire.writeJson(output, libraryReply { library.beginUpload(session, request) }) }
                // Uploads are scoped by session, the authenticated phone id; the reply carries the
                // offset returned by append.
                ContentWire.UPLOAD_CHUNK -> { val id = input.readUTF(); val offset = input.readLong(); val size = input.readInt(); require(size in 1..ContentWire.MAX_CHUNK); val chunk = ByteArray(size).also(input::readFully); ContentWire.writeJson(output, libraryReply { JSONObject().put("ok", true).put("offset", library.append(session, id, offset, chunk)) }) }
                ContentWire.UPLOAD_COMMIT -> { val id = input.readUTF(); ContentWire.writeJson(output, libraryReply { JSONObject().put("ok", true).put("item", library.commitUpload(session, id)) }) }
                ContentWire.UPLOAD_CANCEL -> { val id = input.readUTF(); ContentWire.writeJson(output, libraryReply { library.cancelUpload(session, id); JSONObject().put("ok", true) }) }
                ContentWire.LIBRARY_GET -> ContentWire.writeJson(output, library.snapshot())
                ContentWire.LIBRARY_COMMAND -> { val request = ContentWire.readJson(input); ContentWire.writeJson(output, libraryReply {
                    // Thumbnails are built on the worker thread; every other action runs on the
                    // main thread via executeOnMain.
                    if (request.optString("action") == "thumbnail") ContentThumbnails.reply(library, request.getString("mediaId")) else executeOnMain(request)
                }) }
                else -> throw IOException("Unknown operation")
            }
            output.flush()
        }
    }

    private fun authenticateLegacy(
        socket: SSLSocket,
        input: DataInputStream,
        output: DataOutputStream,
        pin: String,
        peer: String,
        allowPrompt: Boolean = true,
    ): String? {
        // A fresh 32-byte challenge per connection; the phone signs a transcript of it, the pin
        // and its peer name.
        val challenge = ByteArray(32).also { SecureRandom().nextBytes(it) }
        output.write(challenge); output.flush()
        val key = DeviceAuth.readBytes(input, 512)
        val signature = DeviceAuth.readBytes(input, 128)
        // A bad signature throws, ending the connection without any reply.
        require(DeviceAuth.verify(key, DeviceAuth.transcript(challenge, pin, peer), signature))
        val id = DeviceAuth.id(key)
        var allowed = trusted.contains(id)
        // A trusted phone counts as remembered, so the reply tells it so.
        var remember = allowed
        if (!allowed && allowPrompt) {
            val latch = CountDownLatch(1)
            decisions += latch
            val answered = AtomicBoolean(false)
            approve(peer) { answer, rememberChosen ->
                if (answered.compareAndSet(false, true)) {
                    allowed = answer
                    remember = answer && rememberChosen
                    latch.countDown()
                }
            }
            // Refuses on timeout, or when disconnect released the latch because the socket or
            // server closed.
            if (!latch.await(60, TimeUnit.SECONDS) || closed || socket.isClosed) {
                answered.set(true); allowed = false
            }
            decisions -= latch
            if (allowed && remember) trusted.save(SavedDevice(id, peer))
        }
        // Reply is a boolean verdict; only when allowed do the remember flag and TV name follow.
        output.writeBoolean(allowed && !closed)
        if (!allowed || closed) { output.flush(); return null }
        output.writeBoolean(remember); output.writeUTF(tvName()); output.flush()
        return id
    }

    /**
     * The phone sends key and commitment, the TV a nonce, and the phone its nonce and a signature
     * over all of these plus pin and peer. The pairing code shown comes from that transcript, and
     * success needs both the TV user's accept and the phone's confirm byte.
     */
    private fun authenticateNearby(socket: SSLSocket, input: DataInputStream, output: DataOutputStream, pin: String, peer: String): String? {
        val prompt = approveNearby ?: throw IOException("Nearby pairing is not available")
        val phoneKey = DeviceAuth.readBytes(input, 512)
        NearbyPairingAuth.publicKey(phoneKey)
        val commitment = ByteArray(32).also(input::readFully)
        val tvNonce = ByteArray(32).also(SecureRandom()::nextBytes)
        output.write(tvNonce); output.flush()
        val phoneNonce = ByteArray(32).also(input::readFully)
        val signature = DeviceAuth.readBytes(input, 128)
        val transcript = NearbyPairingAuth.transcript(phoneNonce, tvNonce, pin, peer, phoneKey, commitment)
        require(NearbyPairingAuth.verify(phoneKey, transcript, signature))
        val id = DeviceAuth.id(phoneKey); val answer = AtomicReference<Pair<Boolean, Boolean>?>(null)
        val phoneConfirmed = AtomicReference<Boolean?>(null)
        // waiting false stops late answers from being recorded; phoneDone ends the reader's
        // polling loop.
        val waiting = AtomicBoolean(true); val phoneDone = AtomicBoolean(false); val workerFailed = AtomicBoolean(false)
        val latch = CountDownLatch(1); decisions += latch
        lateinit var confirmationThread: Thread
        // Wakes the waiter once a side refuses or both the TV and the phone have answered
        fun finish() {
            val decision = answer.get(); val confirmed = phoneConfirmed.get()
            // A TV refusal or phone byte 0 wakes the waiter at once; a TV accept alone waits until
            // the phone's byte arrives, and vice versa.
            if (decision != null && !decision.first || confirmed == false || decision != null && confirmed != null) latch.countDown()
        }
        var confirmation: Closeable? = null
        try {
            // Gives the phone up to 60 seconds to send its confirm byte, matching the latch wait.
            socket.soTimeout = 60_000
            confirmationThread = thread(isDaemon = true, name = "braririo-nearby-confirm") {
                try {
                    val byte = input.readUnsignedByte()
                    require(byte == 0 || byte == 1)
                    val confirmed = byte == 1
                    if (waiting.get() && phoneConfirmed.compareAndSet(null, confirmed)) finish()
                    if (confirmed) {
                        socket.soTimeout = 200
                        // After confirming, the phone must send nothing more; the reader polls
                        // every 200 ms and treats any byte as an error.
                        while (!phoneDone.get() && waiting.get()) try { input.readUnsignedByte(); throw IOException("Unexpected data before pairing completed") } catch (_: SocketTimeoutException) {}
                    }
                } catch (_: Exception) { workerFailed.set(true); phoneConfirmed.set(false); latch.countDown() }
            }
            confirmation = prompt(peer, NearbyPairingAuth.code(transcript)) { accepted, remember ->
                if (waiting.get() && answer.compareAndSet(null, accepted to (accepted && remember))) finish()
            }
            val completed = latch.await(60, TimeUnit.SECONDS)
            phoneDone.set(true)
            // Gives the reader up to a second to leave its polling loop; if it is still alive,
            // pairing fails.
            if (phoneConfirmed.get() == true) confirmationThread.join(1_000)
            waiting.set(false)
            val decision = answer.get()
            val ok = completed && !closed && !socket.isClosed && !workerFailed.get() && !confirmationThread.isAlive &&
                decision?.first == true && phoneConfirmed.get() == true
            // Trust is saved only if pairing succeeded and the TV user chose remember.
            val trust = ok && decision?.second == true
            if (trust) trusted.save(SavedDevice(id, peer))
            output.writeBoolean(ok)
            if (!ok) { output.flush(); return null }
            output.writeBoolean(trust); output.writeUTF(tvName()); output.flush(); return id
        } finally {
            // Runs on every path: stops the reader loop, drops the latch and dismisses the prompt.
            phoneDone.set(true); waiting.set(false); decisions -= latch
            runCatching { confirmation?.close() }
        }
    }

    /**
     * The flag is set first so loops and callbacks see it. Sockets and waits are released, then
     * the listener is closed to unblock accept, and the pool is interrupted.
     */
    override fun close() { closed = true; disconnect(); runCatching { listener?.close() }; workers.shutdownNow(); discovery?.close() }
    /**
     * Manufacturer and model joined by a space, cut to 64 characters.
     */
    private fun tvName() = (Build.MANUFACTURER + " " + Build.MODEL).take(64)

    /**
     * Maps exceptions to an ok:false reply; IllegalArgument and IllegalState messages are passed
     * through, truncated to 200 characters, and others get a generic message.
     */
    private fun libraryReply(block: () -> JSONObject): JSONObject = try { block() } catch (error: IllegalArgumentException) {
        JSONObject().put("ok", false).put("message", error.message?.take(200) ?: "Неверные параметры")
    } catch (error: IllegalStateException) {
        JSONObject().put("ok", false).put("message", error.message?.take(200) ?: "Операция недоступна")
    } catch (_: Exception) {
        JSONObject().put("ok", false).put("message", "Не удалось сохранить данные на ТВ")
    }

    private fun executeOnMain(request: JSONObject): JSONObject {
        // Without a contentCommand callback, a fixed refusal is returned.
        val execute = contentCommand ?: return JSONObject().put("ok", false).put("message", "Откройте библиотеку в новой версии ТВ")
        val latch = CountDownLatch(1)
        val waiting = AtomicBoolean(true)
        var reply = JSONObject().put("ok", false).put("message", "ТВ не отвечает")
        Handler(Looper.getMainLooper()).post {
            // If the worker already timed out, waiting is false, so the command is skipped and the
            // default reply stands.
            if (waiting.compareAndSet(true, false) && !closed) reply = libraryReply { execute(request) }
            latch.countDown()
        }
        // The worker waits at most 10 seconds; the latch also makes the reply written on the main
        // thread visible here.
        if (!latch.await(10, TimeUnit.SECONDS)) waiting.set(false)
        return reply
    }
    /**
     * Closes every client socket so worker reads fail, and releases pending approval waits; closed
     * is not set, so the listener keeps accepting.
     */
    fun disconnect() { clients.forEach { runCatching { it.close() } }; decisions.forEach { it.countDown() } }
}
