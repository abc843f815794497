/*
 * Shared constants for the content protocol, covering the port, versions, message codes, size
 * limits and accepted MIME types, plus length-prefixed JSON framing.
 */
package ru.braririo.screen

import java.io.DataInputStream
import java.io.DataOutputStream
import org.json.JSONObject

internal object ContentWire {
    const val PORT = 48_733
    const val VERSION = 1
    const val TRUSTED_VERSION = 3
    const val MAGIC = 0x56444331
    const val MAX_JSON = 256 * 1024
    const val MAX_CHUNK = 256 * 1024
    const val MAX_MEDIA = 512L * 1024 * 1024

    const val INK = 1
    const val MEDIA = 2
    const val STATUS = 3
    const val PAUSE = 4
    const val PLAY = 5
    const val CLEAR = 6
    const val SEEK = 7
    const val UPLOAD_BEGIN = 10
    const val UPLOAD_CHUNK = 11
    const val UPLOAD_COMMIT = 12
    const val UPLOAD_CANCEL = 13
    const val LIBRARY_GET = 14
    const val LIBRARY_COMMAND = 15

    val audioTypes = setOf(
        "audio/mpeg",
        "audio/aac",
        "audio/mp4",
        "audio/x-m4a",
    )
    /**
     * Every audio type is also a media type.
     */
    val mediaTypes = setOf(
        "image/jpeg",
        "image/png",
        "image/webp",
        "video/mp4",
        "video/webm",
        "video/x-matroska",
    ) + audioTypes

    /**
     * A frame is a big-endian 4-byte length followed by the UTF-8 JSON; 2 bytes is the smallest
     * object, "{}".
     */
    fun writeJson(output: DataOutputStream, value: JSONObject) {
        val bytes = value.toString().toByteArray()
        require(bytes.size in 2..MAX_JSON)
        output.writeInt(bytes.size)
        output.write(bytes)
    }

    fun readJson(input: DataInputStream): JSONObject {
        val size = input.readInt()
        // The size is checked before the buffer is allocated, so a bad prefix cannot request a
        // huge buffer.
        require(size in 2..MAX_JSON)
        val bytes = ByteArray(size)
        input.readFully(bytes)
        return JSONObject(String(bytes))
    }
}
