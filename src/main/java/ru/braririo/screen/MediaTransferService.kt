/*
 * Runs a foreground service that sends queued media files to a saved TV on one background thread.
 * onStartCommand starts or wakes the worker, which claims ready jobs one at a time. For each job
 * it copies the content URI into a local file while hashing it, then uploads that file in chunks
 * over a TvLink with begin, chunk and commit messages, resuming from the offset the TV reports.
 * Every state change goes through the queue with the job id and the revision it was claimed at,
 * and the notification is redrawn from that record on the main thread. Cancel, change, timeout and
 * destroy stop work by closing the shared socket and interrupting the worker, which ends the job
 * as paused or cancelled.
 */
package ru.braririo.screen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import java.io.EOFException
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import kotlin.math.min
import org.json.JSONObject

class MediaTransferService : Service() {
    /**
     * Worker restarts and notification updates are posted here, so they run in order with the
     * lifecycle callbacks.
     */
    private val main = Handler(Looper.getMainLooper())
    private var worker: Thread? = null
    /**
     * Raised for each new worker and in onDestroy, so a finishing thread's cleanup acts only if no
     * newer worker or destroy came after it.
     */
    private var workerGeneration = 0
    private lateinit var queue: MediaTransferQueue
    /**
     * Set by the connect callback and closed from other threads to break a blocking read or write
     * that an interrupt alone would not end.
     */
    @Volatile private var socket: SSLSocket? = null
    @Volatile private var stopped = false
    /**
     * Together with activeRevision, names the job the worker owns; queue checks and updates use
     * this pair.
     */
    @Volatile private var activeId: String? = null
    @Volatile private var activeRevision = 0L
    /**
     * Latest startId, passed to stopSelfResult so the service stops only if no newer start arrived
     * meanwhile.
     */
    private var lastStart = 0

    override fun onCreate() {
        super.onCreate()
        queue = MediaTransferQueue.get(this)
        // Cleared in onDestroy; notifyProgress checks it before posting.
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStart = startId
        // Cancel empties the whole queue and stops the service without starting a worker.
        if (intent?.action == CANCEL) {
            queue.cancelAll()
            stopped = true
            runCatching { socket?.close() }
            worker?.interrupt()
            stopSelf()
            return START_NOT_STICKY
        }
        // Aborts the current transfer only when the queue no longer reports it active at its
        // revision, then falls through so the worker keeps running.
        if (intent?.action == CHANGED) {
            val current = activeId
            if (current != null && !queue.active(current, activeRevision)) {
                runCatching { socket?.close() }
                worker?.interrupt()
            }
        }
        // Android can refuse a foreground start with a RuntimeException; pending jobs are then
        // paused with a message instead of running without foreground status.
        try { foreground() } catch (error: RuntimeException) {
            queue.pausePending(
                "Android не разрешил фоновую передачу. Откройте программу и продолжите очередь"
            )
            stopSelf()
            return START_NOT_STICKY
        }
        // Resume runs before the stop flag is cleared and the worker starts, so resumed jobs can
        // be claimed at once.
        if (intent?.action == RESUME) queue.resume()
        stopped = false
        startWorker()
        return START_NOT_STICKY
    }

    private fun startWorker() {
        // At most one live worker; while it runs, its loop picks up new jobs through claimReady.
        if (worker?.isAlive == true) return
        val generation = ++workerGeneration
        worker = thread(name = "braririo-transfer-queue") {
            try {
                while (!stopped) {
                    val job = queue.claimReady() ?: break
                    process(job)
                }
            } finally {
                // Cleanup runs on the main thread; if jobs became ready after the loop's last
                // claim, a fresh worker starts instead of stopping.
                main.post {
                    if (generation != workerGeneration) return@post
                    worker = null
                    if (!stopped && queue.ready() != null) startWorker()
                    else stopSelfResult(lastStart)
                }
            }
        }
    }

    /**
     * Drives one job through prepare and up to four transfer attempts; every exit clears the
     * shared socket, activeId and the thread's interrupt flag.
     */
    private fun process(initial: JSONObject) {
        val id = initial.getString("id")
        activeId = id
        activeRevision = initial.optLong("revision")
        try {
            checkActive(id)
            val job = prepare(initial)
            // Attempts 0 to 3; after an IOException, attempts 0, 1 and 2 wait 5, 15 and 30 s
            // before retrying, and attempt 3 rethrows.
            repeat(4) { attempt ->
                checkActive(id)
                try {
                    transfer(job, attempt)
                    // The local copy and URI permission are released only when the done state is
                    // accepted for this revision.
                    if (updateWorker(id) {
                        it.put("state", "done").put("sent", it.getLong("size"))
                            .put("speed", 0).put("message", "Сохранено в библиотеке ТВ")
                    }) {
                        queue.file(id).delete()
                        releaseUri(initial.getString("uri"))
                        notifyProgress(id)
                    }
                    return
                } catch (error: IOException) {
                    checkActive(id)
                    // transfer records trustedReconnect after connecting; if the failure came
                    // before that, the key is absent and the default true allows a retry.
                    if (!job.optBoolean("trustedReconnect", true)) {
                        throw IllegalStateException(
                            "Для докачки без нового подтверждения сохраните телефон на ТВ и продолжите очередь вручную"
                        )
                    }
                    if (attempt == 3) throw error
                    updateWorker(id) {
                        it.put("state", "retrying").put("speed", 0).put(
                            "message",
                            "Связь прервалась. Ищу тот же ТВ; докачка через ${listOf(5, 15, 30)[attempt]} с"
                        )
                    }
                    notifyProgress(id)
                    // The TV is looked up again on each retry, so deleting it from the saved list
                    // stops retrying.
                    val device = DeviceStore(this, "televisions")
                        .list().firstOrNull { it.id == job.optString("tvId") }
                        ?: throw IllegalStateException("ТВ удалён из сохранённых. Продолжение остановлено")
                    // The deadline is fixed before resolving, so resolve time counts toward the
                    // delay; for attempt 0, resolve may use up to 5 s and the loop sleeps whatever
                    // remains.
                    val delay = listOf(5_000L, 15_000L, 30_000L)[attempt]
                    val reconnectLimit = SystemClock.elapsedRealtime() + delay
                    val found = TrustedTvReconnect.resolve(
                        this,
                        device,
                        min(8_000L, delay)
                    ) { !stopped && queue.active(id, activeRevision) }
                    // Later attempts read this host, so a TV found at a new address is dialed on
                    // the next try.
                    if (found != null) job.put("host", found.host)
                    while (SystemClock.elapsedRealtime() < reconnectLimit) {
                        checkActive(id)
                        // Sleeps in slices of at most 200 ms so a cancel is noticed quickly; at
                        // least 1 ms keeps the argument positive when the deadline has just
                        // passed.
                        Thread.sleep(min(200L, reconnectLimit - SystemClock.elapsedRealtime()).coerceAtLeast(1L))
                    }
                }
            }
        } catch (error: InterruptedException) {
            // Interrupts from checkActive or sleep land here: a cancelled job loses its copy and
            // URI permission, any other becomes paused.
            if (queue.get(id)?.optString("state") == "cancelled") {
                queue.file(id).delete(); releaseUri(initial.getString("uri"))
            } else updateWorker(id) {
                it.put("state", "paused").put("speed", 0).put(
                    "message", "Передача приостановлена. Можно продолжить очередь"
                )
            }
        } catch (error: Exception) {
            // IllegalArgument and IllegalState errors show their own text cut to 200 characters;
            // an IOException left after the last attempt gets the network message.
            val message = when (error) {
                is SecurityException ->
                    "Нет доступа к выбранному файлу. Добавьте его в очередь заново"
                is IllegalArgumentException, is IllegalStateException ->
                    error.message?.take(200) ?: "Файл не удалось передать"
                else -> "ТВ недоступен. Проверьте сеть и нажмите «Продолжить очередь»"
            }
            updateWorker(id) {
                it.put("state", "paused").put("speed", 0).put("message", message)
            }
            notifyProgress(id)
        } finally {
            socket = null
            activeId = null
            // Clears a leftover interrupt, for example from a change request, so the next claimed
            // job is not aborted at its first check.
            Thread.interrupted()
        }
    }

    private fun updateWorker(
        id: String,
        durable: Boolean = true,
        modify: (JSONObject) -> Unit
    ): Boolean {
        // Returns the queue's answer, used by process to decide whether the done state took
        // effect; durable is false only for chunk updates under a second apart.
        return queue.updateActive(id, activeRevision, durable, modify)
    }

    private fun checkActive(id: String) {
        // Stop, interrupt and loss of the active revision all raise InterruptedException, so they
        // share one pause-or-cancel path.
        if (stopped || Thread.currentThread().isInterrupted ||
            !queue.active(id, activeRevision)) throw InterruptedException()
    }

    private fun prepare(initial: JSONObject): JSONObject {
        val id = initial.getString("id")
        val target = queue.file(id)
        // A recorded 64-character hash plus a local file of the recorded size means an earlier
        // prepare finished, so the copy is reused.
        if (initial.optString("sha256").length == 64 && target.isFile &&
            target.length() == initial.optLong("size")) return initial
        updateWorker(id) { it.put("state", "preparing").put(
                "message", "Подготовка файла…"
            ).put("speed", 0) }
        notifyProgress(id)
        // Other jobs' usage excludes this job's existing copy, which is about to be overwritten.
        val usedByOthers = queue.usedBytes() - if (target.isFile) target.length() else 0L
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        try {
            val uri = Uri.parse(initial.getString("uri"))
            contentResolver.openInputStream(uri).use { input ->
                if (input == null) throw IOException("No file")
                target.outputStream().use { output ->
                    val bytes = ByteArray(64 * 1024)
                    while (true) {
                        checkActive(id)
                        val read = input.read(bytes)
                        if (read < 0) break
                        total += read
                        if (total > ContentWire.MAX_MEDIA) {
                            throw IllegalArgumentException("Файл больше 512 МБ")
                        }
                        // Caps the queue's combined copies at 2 GiB and stops when free space
                        // falls to 64 MiB or less.
                        if (total + usedByOthers > 2L * 1024L * 1024L * 1024L ||
                            filesDir.usableSpace <= 64L * 1024L * 1024L) throw IllegalStateException(
                                "Недостаточно места на телефоне для очереди"
                            )
                        output.write(bytes, 0, read)
                        digest.update(bytes, 0, read)
                    }
                    // Synced before the size and hash are recorded, so a reused copy matches what
                    // was hashed.
                    output.fd.sync()
                }
            }
            // A source with zero bytes is rejected only after reading finishes.
            if (total <= 0) throw IllegalArgumentException("Выбранный файл пуст")
            checkActive(id)
            updateWorker(id) {
                it.put("size", total).put(
                    "sha256", digest.digest().joinToString("") { byte -> "%02x".format(byte) }
                )
            }
            // Returns the queue's record, which now carries the size and hash transfer needs.
            return queue.get(id)!!
        } catch (error: Exception) {
            // Any failure removes the partial copy so a later prepare starts from scratch.
            target.delete()
            throw error
        }
    }

    private fun transfer(job: JSONObject, attempt: Int) {
        val id = job.getString("id")
        val store = DeviceStore(this, "televisions")
        val registered = store.list().firstOrNull { it.id == job.getString("tvId") }
            ?: throw IllegalStateException("ТВ удалён из сохранённых. Добавьте файл в очередь заново")
        // The first attempt prefers the saved host and falls back to the job's; retries use the
        // job's host, which may have been updated after a reconnect search.
        val hint = if (attempt == 0) registered.host.ifEmpty { job.optString("host") }
            else job.optString("host")
        // If Wire.localIpv4 fails for the hint, the saved host is used unchanged.
        val device = registered.copy(host = runCatching { Wire.localIpv4(hint) }.getOrDefault(registered.host))
        updateWorker(id) {
            it.put("state", "sending").put("message", "Подключение к ТВ…").put("speed", 0)
        }
        notifyProgress(id)
        // The socket is stored before checkActive so a cancel arriving during connect can close
        // it.
        val link = TvLink.connect(this, device, attempt > 0) {
            socket = it
            checkActive(id)
        }
        link.use {
            val capabilities = link.status().optJSONArray("capabilities")
            val hasResume = capabilities != null && (0 until capabilities.length())
                .any { capabilities.optString(it) == "resumable-upload" }
            if (!hasResume) throw IllegalStateException(
                "Для библиотеки и докачки обновите ВЕДРО Экран на ТВ до 0.8.0"
            )
            if (job.getString("mime").startsWith("audio/") &&
                (capabilities == null || (0 until capabilities.length()).none {
                    capabilities.optString(it) == "audio-library-v1"
                })
            ) throw IllegalStateException("Для музыки обновите ВЕДРО Экран на ТВ до 1.1")
            // Trusted reconnect needs both a remembered link and the TV's capability; process
            // reads this flag to decide whether to retry.
            val hasTrustedReconnect = link.remembered && capabilities != null &&
                (0 until capabilities.length()).any {
                    capabilities.optString(it) == "trusted-reconnect-v1"
                }
            job.put("trustedReconnect", hasTrustedReconnect)
            val metadata = JSONObject()
                .put("id", id).put("name", job.getString("name"))
                .put("mime", job.getString("mime")).put("size", job.getLong("size"))
                .put("sha256", job.getString("sha256"))
            val out = link.output
            out.writeInt(ContentWire.UPLOAD_BEGIN); ContentWire.writeJson(out, metadata); out.flush()
            // A non-empty mediaId means the TV already holds the file, so returning lets process
            // mark it done; otherwise the reply gives an uploadId and the offset to resume from.
            var response = reply(link)
            val mediaId = response.optString("mediaId")
            if (mediaId.isNotEmpty()) return
            val uploadId = response.getString("uploadId")
            val size = job.getLong("size")
            val startOffset = response.getLong("offset")
            updateWorker(id) { it.put("uploadId", uploadId).put("host", device.host) }
            // For example, size 10,000,000 and reported offset 4,000,000 seeks there and sends the
            // remaining 6,000,000 bytes.
            require(startOffset in 0..size)
            val startedAt = SystemClock.elapsedRealtime()
            var lastProgress = 0L
            var offset = startOffset
            RandomAccessFile(queue.file(id), "r").use { file ->
                file.seek(startOffset)
                val buffer = ByteArray(ContentWire.MAX_CHUNK)
                while (offset < size) {
                    checkActive(id)
                    val read = file.read(buffer, 0, min(buffer.size.toLong(), size - offset).toInt())
                    if (read < 0) throw EOFException()
                    // Chunk frame: type, uploadId, offset, length, bytes; each chunk waits for a
                    // reply whose offset must equal offset plus read.
                    out.writeInt(ContentWire.UPLOAD_CHUNK)
                    out.writeUTF(uploadId); out.writeLong(offset); out.writeInt(read)
                    out.write(buffer, 0, read); out.flush()
                    response = reply(link)
                    val next = response.getLong("offset")
                    require(next == offset + read)
                    offset = next
                    val now = SystemClock.elapsedRealtime()
                    // Average over this attempt only: 3,000,000 bytes in 1,500 ms gives 2,000,000
                    // bytes per second.
                    val speedBytes = (offset - startOffset) * 1000L /
                        (now - startedAt).coerceAtLeast(1L)
                    // Durable updates and notifications happen at most once a second, plus always
                    // on the last chunk.
                    val durable = now - lastProgress >= 1_000L || offset == size
                    val sent = offset
                    updateWorker(id, durable) {
                        it.put("sent", sent).put("speed", speedBytes).put(
                            "message", TransferProgress.detail(sent, size, speedBytes)
                        )
                    }
                    if (durable) {
                        notifyProgress(id)
                        lastProgress = now
                    }
                }
            }
            checkActive(id)
            updateWorker(id) {
                it.put("message", "Проверка целостности и сохранение на ТВ…").put("speed", 0)
            }
            notifyProgress(id)
            // Commit gets a two-minute read timeout while the TV verifies and saves the file.
            link.socket.soTimeout = 120_000
            out.writeInt(ContentWire.UPLOAD_COMMIT); out.writeUTF(uploadId); out.flush()
            reply(link)
        }
    }

    private fun reply(link: TvLink): JSONObject {
        val response = ContentWire.readJson(link.input)
        // Any reply without ok set to true becomes an IllegalStateException carrying the TV's
        // message.
        if (!response.optBoolean("ok", false)) {
            throw IllegalStateException(
                response.optString("message", "ТВ отклонил передачу")
            )
        }
        return response
    }

    private fun releaseUri(value: String) {
        // Keeps the read grant while any non-terminal job still uses the same URI; a failed
        // release is ignored.
        if (queue.snapshot().any {
            it.optString("uri") == value &&
                it.optString("state") !in MediaTransferQueue.TERMINAL
        }) return
        runCatching {
            contentResolver.releasePersistableUriPermission(
                Uri.parse(value), Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    private fun foreground() {
        // Recreating the channel on each start is harmless, because an existing channel id is
        // reused.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "Передача файлов на ТВ", NotificationManager.IMPORTANCE_LOW)
        )
        @Suppress("DEPRECATION")
        startForeground(NOTIFICATION, notification("Очередь файлов на ТВ", 0),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
    }

    private fun notification(text: String, progress: Int): Notification {
        // Request codes 0 and 1 keep the open and cancel PendingIntents distinct.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MediaActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val cancelIntent = PendingIntent.getService(
            this, 1, Intent(this, MediaTransferService::class.java).setAction(CANCEL),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ui_download).setContentTitle("ВЕДРО · Передача на ТВ")
            .setContentText(text).setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
            .setProgress(100, progress, progress == 0)
            .addAction(Notification.Action.Builder(
                null, "Отменить очередь", cancelIntent).build())
            .build()
    }

    private fun notifyProgress(id: String) {
        // Reads the queue record at run time, so it shows the latest stored message; skipped once
        // stopped or destroyed.
        main.post {
            if (stopped || !running) return@post
            val current = queue.get(id) ?: return@post
            getSystemService(NotificationManager::class.java)!!.notify(
                NOTIFICATION, notification(current.optString("message"), TransferProgress.percent(
                    current.optLong("sent"), current.optLong("size")
                ))
            )
        }
    }

    /**
     * Called when Android ends the foreground time for this service; pauses pending jobs, then
     * stops like a cancel.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        queue.pausePending(
            "Android остановил долгую передачу. Откройте программу и продолжите очередь"
        )
        stopped = true
        runCatching { socket?.close() }
        worker?.interrupt()
        stopSelf()
    }

    override fun onDestroy() {
        // Bumping the generation makes any pending worker cleanup a no-op, and removing callbacks
        // drops queued notification updates before the active job is paused.
        stopped = true; running = false; workerGeneration++
        runCatching { socket?.close() }; worker?.interrupt(); main.removeCallbacksAndMessages(null)
        queue.pauseActive(
            "Передача остановлена. Нажмите «Продолжить очередь»"
        )
        @Suppress("DEPRECATION") stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Readable from outside but written only by this service in onCreate and onDestroy.
         */
        @Volatile var running = false; private set
        const val CANCEL = "ru.braririo.screen.media.CANCEL"
        const val RESUME = "ru.braririo.screen.media.RESUME"
        const val CHANGED = "ru.braririo.screen.media.CHANGED"
        private const val CHANNEL = "media-transfers"; private const val NOTIFICATION = 408
    }
}
