/*
 * Defines a binary packet protocol for streaming video, audio and control messages, plus checks
 * for a private IPv4 address and a 16-hex-digit code. Each packet is a 20-byte big-endian header
 * (type, size, pts, flags) followed by size payload bytes. write emits and flushes one packet, and
 * read checks the header against per-type limits before reading the payload. config builds a video
 * configuration payload, and parseConfig decodes and checks the same layout.
 */
package ru.braririo.screen

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object Wire {
    const val MAGIC = 0x56445231
    const val VERSION = 4
    const val PORT = 48731
    /**
     * 2 shl 20 is 2,097,152 bytes, the payload cap checked by both write and read.
     */
    const val MAX_PACKET = 2 shl 20
    const val CONFIG = 1
    const val VIDEO = 2
    const val AUDIO = 3
    const val NOTE = 4
    const val FEEDBACK = 5
    const val PING = 6
    const val END = 0
    const val AUDIO_ENDED = 1 shl 0
    const val HAS_AUDIO = 1 shl 0
    const val RATE = 48_000
    const val CHANNELS = 2

    data class Packet(val type: Int, val pts: Long, val flags: Int, val data: ByteArray)
    data class VideoConfig(val width: Int, val height: Int, val csd0: ByteArray, val csd1: ByteArray)

    fun localIpv4(value: String): String {
        val s = value.trim()
        require(s.matches(Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}"))) { "Введите IPv4 телевизора" }
        val octets = s.split(".").map(String::toInt)
        require(octets.all { it in 0..255 }) { "Неверный IP-адрес" }
        /**
         * Only the 10.x, 172.16–31.x and 192.168.x ranges pass, because && binds tighter than ||.
         */
        require(octets[0] == 10 || octets[0] == 172 && octets[1] in 16..31 || octets[0] == 192 && octets[1] == 168) {
            "Нужен адрес телевизора в домашней сети"
        }
        return octets.joinToString(".")
    }

    fun normalizeCode(value: String): String {
        val s = value.replace(" ", "").replace("-", "").uppercase()
        require(s.matches(Regex("[0-9A-F]{16}"))) { "Код состоит из 16 знаков 0–9 и A–F" }
        return s
    }

    fun dimensions(width: Int, height: Int, longest: Int): Pair<Int, Int> {
        require(width > 0 && height > 0 && longest in setOf(1280, 1920))
        // The scale never exceeds 1, so frames are only shrunk: 2560x1440 with 1920 gives 0.75 and
        // 1920x1080, while 1001x500 with 1280 keeps scale 1 and rounds down to 1000x500.
        val scale = minOf(1.0, longest.toDouble() / maxOf(width, height))
        return maxOf(2, (width * scale).toInt() / 2 * 2) to maxOf(2, (height * scale).toInt() / 2 * 2)
    }

    fun write(out: DataOutputStream, packet: Packet) {
        require(packet.type in 0..6 && packet.data.size <= MAX_PACKET && packet.pts in 0..Long.MAX_VALUE / 1000)
        out.writeInt(packet.type)
        out.writeInt(packet.data.size)
        out.writeLong(packet.pts)
        out.writeInt(packet.flags)
        out.write(packet.data)
        out.flush()
    }

    fun read(input: DataInputStream): Packet {
        val type = input.readInt(); val size = input.readInt(); val pts = input.readLong(); val flags = input.readInt()
        require(type in 0..6 && size in 0..MAX_PACKET && pts in 0..Long.MAX_VALUE / 1000) { "Неверный пакет" }
        // FEEDBACK and PING packets must have no payload, as must END below.
        require(type !in setOf(FEEDBACK, PING) || size == 0)
        require(type != AUDIO || size <= 19_200 && size % 4 == 0) { "Неверный аудиопакет" }
        require(type != NOTE || size <= 1024); require(type != END || size == 0)
        // readFully blocks until the whole payload arrives.
        return Packet(type, pts, flags, ByteArray(size).also(input::readFully))
    }

    fun config(value: VideoConfig) = ByteArrayOutputStream().use { bytes ->
        DataOutputStream(bytes).use { out ->
            out.writeInt(value.width); out.writeInt(value.height)
            // Each codec blob is written as an int length followed by its bytes, after width and
            // height.
            listOf(value.csd0, value.csd1).forEach { csd ->
                out.writeInt(csd.size); out.write(csd)
            }
        }; bytes.toByteArray()
    }

    fun parseConfig(bytes: ByteArray): VideoConfig = DataInputStream(ByteArrayInputStream(bytes)).use { input ->
        fun csd(): ByteArray {
            val size = input.readInt()
            // For a ByteArrayInputStream, available() is the exact count of bytes left, so a
            // length longer than the rest of the buffer is rejected before the array is allocated.
            require(size in 0..65_536 && size <= input.available())
            return ByteArray(size).also(input::readFully)
        }
        val width = input.readInt(); val height = input.readInt()
        require(width in 2..1920 && height in 2..1920 && width % 2 == 0 && height % 2 == 0)
        VideoConfig(width, height, csd(), csd()).also {
            // Trailing bytes are rejected, and csd1 may be empty but csd0 may not.
            require(input.available() == 0 && it.csd0.isNotEmpty())
        }
    }
}
