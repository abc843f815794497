/*
 * Draws the pairing QR code and the poster around it, and checks each result by reading it back
 * with ZXing. qr encodes the link at its natural module size. It paints modules either as plain
 * squares or, with roots, as rounded dots joined to their dark neighbours, and it redraws plain
 * when decode does not return the exact link. poster scales the background artwork to the full
 * sheet and places the styled code in the fixed square. If the finished poster does not read back,
 * poster paints the plain code over it.
 */
package ru.braririo.screen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.decoder.Version

internal object PairingArtwork {
    const val WIDTH = 1024
    const val HEIGHT = 1536
    /**
     * The 508-pixel square spans 258 to 766 across, which leaves 258 pixels on either side of the
     * 1024-wide sheet.
     */
    const val QR_LEFT = 258
    const val QR_TOP = 788
    const val QR_SIZE = 508
    private const val MARGIN = 4

    /**
     * Any failure, including no code found, yields null, which callers handle the same way as a
     * mismatch.
     */
    fun decode(bitmap: Bitmap): String? = try {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        MultiFormatReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
            ),
        ).text
    } catch (_: Throwable) {
        null
    }

    fun qr(pair: Pairing, size: Int, roots: Boolean = true): Bitmap {
        // Zero width and height make the writer return one cell per module, margin included, so
        // matrix.width is the module count.
        val matrix = QRCodeWriter().encode(
            pair.encode(), BarcodeFormat.QR_CODE, 0, 0,
            mapOf(
                EncodeHintType.MARGIN to MARGIN,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.Q,
            ),
        )
        require(size >= matrix.width)
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result).apply { drawColor(Color.WHITE) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            strokeCap = Paint.Cap.ROUND
        }
        // Each module gets a whole number of pixels and the remainder is split as inset. For
        // example, a 37-module matrix at 508 pixels gives 13-pixel modules, 481 pixels used and an
        // inset of 13.
        val modulePixels = size / matrix.width
        val module = modulePixels.toFloat()
        val inset = ((size - modulePixels * matrix.width) / 2).toFloat()

        val count = matrix.width - MARGIN * 2
        // With a four-module margin on each side the width is 25 + 4 × version, so a width of 37
        // gives version 3.
        val alignment = Version.getVersionForNumber((matrix.width - 25) / 4)
            .alignmentPatternCenters
        // Border strips and alignment patterns stay plain squares.
        fun reserved(x: Int, y: Int): Boolean =
            x < 9 || y < 9 || x >= count - 8 || y >= count - 8 ||
            alignment.any { kotlin.math.abs(x - it) <= 2 } && alignment.any { kotlin.math.abs(y - it) <= 2 }

        // x and y count symbol modules without the margin; mx and my are the same cell in matrix
        // coordinates.
        for (y in 0 until count) for (x in 0 until count) {
            val mx = x + MARGIN
            val my = y + MARGIN
            if (!matrix.get(mx, my)) continue
            val left = inset + mx * module
            val top = inset + my * module
            if (roots && !reserved(x, y)) {
                val half = module / 2
                val cx = left + half
                val cy = top + half
                canvas.drawRoundRect(
                    left + module * .1f, top + module * .1f,
                    left + module - module * .1f, top + module - module * .1f,
                    module * .2f, module * .2f, paint,
                )
                paint.strokeWidth = module * .7f
                // Because MARGIN is 4, x + 3 and x + 5 are the left and right neighbours, and y +
                // 3 and y + 5 the upper and lower ones. Each dark neighbour gets a thick half-line
                // towards it, so adjacent dots join.
                if (matrix.get(x + 3, my)) canvas.drawLine(cx, cy, left, cy, paint)
                if (matrix.get(x + 5, my)) canvas.drawLine(cx, cy, left + module, cy, paint)
                if (matrix.get(mx, y + 3)) canvas.drawLine(cx, cy, cx, top, paint)
                if (matrix.get(mx, y + 5)) canvas.drawLine(cx, cy, cx, top + module, paint)
            } else {
                canvas.drawRect(left, top, left + module, top + module, paint)
            }
        }
        // Fall back to plain modules when the styled code does not scan.
        if (roots && decode(result) != pair.encode()) {
            // The retry with roots off skips this check, so the recursion stops after one level.
            result.recycle()
            return qr(pair, size, roots = false)
        }
        return result
    }

    fun poster(context: Context, pair: Pairing): Bitmap {
        val result = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result).apply { drawColor(Color.WHITE) }
        val artwork = BitmapFactory.decodeResource(context.resources, R.drawable.braririo_pairing_roots)
        canvas.drawBitmap(artwork, null, Rect(0, 0, WIDTH, HEIGHT), Paint(Paint.FILTER_BITMAP_FLAG))
        artwork.recycle()
        val qr = qr(pair, QR_SIZE)
        canvas.drawBitmap(qr, QR_LEFT.toFloat(), QR_TOP.toFloat(), null)
        qr.recycle()
        // Only the styled code is checked; the plain one replaces it in the same square with no
        // further check.
        if (decode(result) != pair.encode()) {
            val plain = qr(pair, QR_SIZE, roots = false)
            canvas.drawBitmap(plain, QR_LEFT.toFloat(), QR_TOP.toFloat(), null)
            plain.recycle()
        }
        return result
    }
}
