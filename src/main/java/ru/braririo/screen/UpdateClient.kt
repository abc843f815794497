package ru.braririo.screen

import android.content.Context
import java.io.File
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class UpdateClient(private val context: Context) {
    // A run or a test may point the client at another update server through this system property.
    private val origin = System.getProperty("braririo.updateOrigin") ?: BuildConfig.UPDATE_ORIGIN
    @Volatile private var connection: HttpsURLConnection? = null
    @Volatile private var cancelled = false

    // versionCode rather than longVersionCode, which needs API 28; release codes fit an Int anyway.
    @Suppress("DEPRECATION")
    fun currentCode(): Long = context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()

    fun checkPair(): Map<String, UpdateRelease> = open(origin + UpdatePolicy.ROOT + "manifest.json") { input ->
        // One byte past the limit is read, so a larger manifest fails the policy's size check.
        val bytes = ByteArray(UpdatePolicy.MAX_MANIFEST + 1)
        var size = 0
        // A single read may return fewer bytes. The loop stops at end of stream or when the buffer
        // is full.
        while (size < bytes.size) {
            val read = input.read(bytes, size, bytes.size - size)
            if (read < 0) break
            size += read
        }
        UpdatePolicy.parsePair(String(bytes, 0, size), origin)
    }

    fun download(release: UpdateRelease, file: File, progress: (Long) -> Unit) = open(release.url) { input ->
        file.outputStream().use { UpdatePolicy.copyVerified(input, it, release, { cancelled }, progress) }
    }

    /** Закрывает текущий запрос, чтобы прервать блокирующее чтение на другом потоке. */
    fun cancel() {
        cancelled = true
        // A disconnect from another thread makes a blocked read on that connection fail.
        connection?.disconnect()
    }

    private fun <T> open(url: String, read: (InputStream) -> T): T {
        val active = URL(url).openConnection() as HttpsURLConnection
        connection = active
        try {
            // Covers cancel() called before the connection was published.
            if (cancelled) throw InterruptedIOException()
            active.connectTimeout = 15_000
            active.readTimeout = 15_000
            return active.inputStream.use(read)
        } finally {
            // Always disconnected and unpublished, whether read returns or throws.
            active.disconnect()
            connection = null
        }
    }
}
