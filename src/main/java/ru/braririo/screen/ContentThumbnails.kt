/*
 * Produces a small JPEG preview of a library item and returns it Base64-encoded in a JSON reply.
 * reply first tries the cached thumbnail file and keeps it only if dimensions accepts it.
 * Otherwise generate decodes an image or grabs a video frame, shrinks it and re-encodes it, and
 * the result is written back to the cache. Calls are serialized on the object and must run off the
 * main thread.
 */
package ru.braririo.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.min
import org.json.JSONObject

internal object ContentThumbnails {
    private const val WIDTH = 320
    private const val HEIGHT = 180
    const val MAX_JPEG_BYTES = 18 * 1024
    const val MAX_BASE64_CHARS = 24 * 1024

    @Synchronized fun reply(library: ContentLibrary, id: String): JSONObject {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Миниатюры загружаются в фоне" }
        ContentLibrary.validId(id)
        val item = requireNotNull(library.item(id)) { "Файл отсутствует в библиотеке ТВ" }
        require(item.getString("mime") !in ContentWire.audioTypes) { "Для музыки используется значок аудио" }
        val media = library.mediaFile(id)
        val thumbnail = library.thumbnailFile(id)
        // The cached file is read only when its size is within 1..MAX_JPEG_BYTES. It is kept only
        // if it decodes as a JPEG no larger than 320x180.
        val bytes = if (thumbnail.isFile && thumbnail.length().let { it in 1..MAX_JPEG_BYTES }) {
            thumbnail.readBytes()
        } else {
            null
        }?.takeIf { dimensions(it) != null }
            ?: generate(media, item.getString("mime"))
                .also { fresh ->
                    library.mediaFile(id)
                    // Bytes go to a sibling temp file first and are synced to disk before they
                    // replace the thumbnail, so a failure while writing does not touch the
                    // existing file.
                    val temp = File(thumbnail.parentFile, "${thumbnail.name}.tmp")
                    try {
                        temp.outputStream().use { stream ->
                            stream.write(fresh)
                            stream.fd.sync()
                        }
                        Files.move(
                            temp.toPath(),
                            thumbnail.toPath(),
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                    } finally {
                        // After a successful move the temp file no longer exists, so this only
                        // removes leftovers from a failed write or move.
                        temp.delete()
                    }
                }
        val dimensions = requireNotNull(dimensions(bytes)) { "Миниатюра повреждена" }
        val data = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // This holds by construction: at most 18432 bytes encode to at most 6144 × 4 = 24576
        // characters, which equals MAX_BASE64_CHARS.
        check(data.length <= MAX_BASE64_CHARS)
        return JSONObject()
            .put("ok", true)
            .put("id", id)
            .put("mime", "image/jpeg")
            .put("width", dimensions.first)
            .put("height", dimensions.second)
            .put("data", data)
    }

    /**
     * Only the header is decoded, so no pixels are allocated.
     */
    private fun dimensions(bytes: ByteArray): Pair<Int, Int>? {
        if (bytes.size !in 1..MAX_JPEG_BYTES) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        return (bounds.outWidth to bounds.outHeight).takeIf {
            bounds.outMimeType == "image/jpeg" &&
                it.first in 1..WIDTH &&
                it.second in 1..HEIGHT
        }
    }

    private fun generate(media: File, mime: String): ByteArray {
        val bitmap = if (mime.startsWith("image/")) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(media.path, bounds)
            require(bounds.outWidth in 1..32_768 && bounds.outHeight in 1..32_768) {
                "Миниатюра недоступна"
            }
            var sample = 1
            // The sample size doubles until the sampled image fits 640x360; for 4000x3000 it stops
            // at 16, giving roughly 250x187.
            while (bounds.outWidth / sample > 640 || bounds.outHeight / sample > 360) sample *= 2
            BitmapFactory.decodeFile(
                media.path,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
        } else {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(media.path)
                // Takes the sync frame nearest the start, already scaled by the retriever to fit
                // 320x180.
                retriever.getScaledFrameAtTime(
                    0,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    WIDTH,
                    HEIGHT,
                )
            } finally {
                retriever.release()
            }
        } ?: throw IllegalArgumentException("Миниатюра недоступна для этого файла")
        return try {
            val scaled = run {
                // The scale never exceeds 1, so small images are not enlarged; a 640x360 bitmap
                // becomes 320x180.
                val scale = min(1f, min(WIDTH.toFloat() / bitmap.width, HEIGHT.toFloat() / bitmap.height))
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1),
                    true,
                )
            }
            try {
                // Lower qualities are tried in turn until the JPEG fits within MAX_JPEG_BYTES.
                for (quality in listOf(82, 65, 48, 32, 20)) {
                    val encoded = ByteArrayOutputStream().use { buffer ->
                        check(scaled.compress(Bitmap.CompressFormat.JPEG, quality, buffer))
                        buffer.toByteArray()
                    }
                    if (encoded.size <= MAX_JPEG_BYTES) return encoded
                }
                throw IllegalArgumentException("Миниатюра слишком большая")
            } finally {
                // createScaledBitmap can return the source itself when the size is unchanged, so
                // that bitmap is recycled only once, below.
                if (scaled !== bitmap) scaled.recycle()
            }
        } finally {
            bitmap.recycle()
        }
    }
}
