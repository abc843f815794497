/*
 * Carries a host and pairing code to and from the version-2 link held in the QR code. encode
 * writes the link through Wire, parse reads it back through the same Wire calls, and matrix
 * renders the link with a four-module margin.
 */
package ru.braririo.screen

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

internal data class Pairing(val host: String, val code: String) {
    fun encode(): String =
        "braririo-screen://pair?v=2&ip=${Wire.localIpv4(host)}&code=${Wire.normalizeCode(code)}"

    companion object {
        fun parse(value: String): Pairing {
            require(value.length <= 160) { "Это не QR-код ВЕДРО Экран" }

            // The whole string must match: ip accepts only digits and dots, and code exactly 16
            // hex digits in either case; any other input throws IllegalArgumentException.
            val match = Regex("braririo-screen://pair\\?v=2&ip=([0-9.]+)&code=([0-9A-Fa-f]{16})")
                .matchEntire(value)
                ?: throw IllegalArgumentException("Нужен QR-код ВЕДРО Экран версии 0.2")
            return Pairing(Wire.localIpv4(match.groupValues[1]), Wire.normalizeCode(match.groupValues[2]))
        }

        fun matrix(value: Pairing, size: Int): BitMatrix =
            QRCodeWriter().encode(
                value.encode(), BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 4),
            )
    }
}
