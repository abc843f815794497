/*
 * Copies each shared source into a staging file owned by the queue, hashing it with SHA-256 while
 * it copies and checking the size limit, free space and cancellation on every chunk. Each copied
 * file becomes a PreparedSharedMedia holding a fresh id, the cleaned name, the mime type, the byte
 * count and a hex digest. If anything fails, every file staged in that call is deleted and the
 * error is rethrown. cancel may run on another thread: it closes whichever stream is being read
 * through the shared volatile field.
 */
package ru.braririo.screen

import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID

class SharedMediaImport(
    private val queue: MediaTransferQueue,
    private val maxFileBytes: Long = ContentWire.MAX_MEDIA
) {
    /**
     * This is set only while one source is being copied, and the finally block clears it. Volatile
     * makes the assignment visible to a thread calling cancel.
     */
    @Volatile
    private var input: InputStream? = null

    fun cancel() {
        // Closing the stream makes a blocked read in prepare throw, which leads to cleanup of the
        // staged files. Any error from close is swallowed.
        runCatching { input?.close() }
    }

    fun prepare(
        sources: List<SharedMediaSource>,
        open: (String) -> InputStream?,
        cancelled: () -> Boolean
    ): List<PreparedSharedMedia> {
        require(sources.isNotEmpty() && sources.size <= MediaTransferQueue.MAX_JOBS)
        // Existing queue entries count too, so a queue holding MAX_JOBS - 1 entries rejects a
        // batch of two before anything is written.
        check(queue.snapshot().size + sources.size <= MediaTransferQueue.MAX_JOBS) {
            "Очередь заполнена. Очистите завершённые передачи"
        }
        val result = ArrayList<PreparedSharedMedia>()
        val stagedIds = ArrayList<String>()
        try {
            for (source in sources) {
                require(source.mime in ContentWire.mediaTypes) { "Формат файла не поддерживается" }
                // The default size of -1 passes this check, so the real limit is the running count
                // checked while copying.
                require(source.size <= maxFileBytes) { "Файл больше 512 МБ" }
                val display = ContentLibrary.cleanName(source.name)
                val id = UUID.randomUUID().toString()
                // The id is recorded before copying starts, so the catch block also removes this
                // file's partial target.
                stagedIds += id
                val target = queue.sharedFile(id)
                val digest = MessageDigest.getInstance("SHA-256")
                var copied = 0L
                val buffer = ByteArray(64 * 1024)
                checkCancelled(cancelled)
                val stream = open(source.uri) ?: error("Выбранный файл недоступен")
                input = stream
                try {
                    stream.use { reader ->
                        FileOutputStream(target).use { writer ->
                            while (true) {
                                checkCancelled(cancelled)
                                val read = reader.read(buffer)
                                if (read < 0) break
                                checkCancelled(cancelled)
                                if (read == 0) continue
                                copied += read
                                // The chunk is counted before this check, so a file of exactly
                                // maxFileBytes is accepted.
                                require(copied <= maxFileBytes) { "Файл больше 512 МБ" }
                                // Queue is capped at 2 GiB and at least 64 MiB must stay free on the device
                                check(
                                    queue.usedBytes() + read <= 2147483648L &&
                                        target.parentFile!!.usableSpace > 67108864L
                                ) { "Недостаточно места на телефоне для очереди" }
                                writer.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                            }
                            // The data is flushed to storage before the file is reported as
                            // prepared.
                            writer.fd.sync()
                        }
                    }
                } finally {
                    input = null
                }
                // An empty source fails here, after its target file exists, so the catch block
                // deletes it.
                require(copied > 0L) { "Выбранный файл пуст" }
                checkCancelled(cancelled)
                result += PreparedSharedMedia(
                    id,
                    display,
                    source.mime,
                    copied,
                    digest.digest().joinToString("") { "%02x".format(it) }
                )
            }
            return result
        } catch (error: Exception) {
            // This also deletes files already added to result, so the caller gets either every
            // file or none of them.
            stagedIds.forEach { queue.sharedFile(it).delete() }
            throw error
        }
    }

    private fun checkCancelled(cancelled: () -> Boolean) {
        // Throwing InterruptedException sends both the caller's flag and a thread interrupt
        // through the same cleanup path.
        if (cancelled() || Thread.currentThread().isInterrupted) throw InterruptedException()
    }

    fun discard(files: List<PreparedSharedMedia>) {
        // The result of each delete is ignored.
        files.forEach { queue.sharedFile(it.id).delete() }
    }
}
