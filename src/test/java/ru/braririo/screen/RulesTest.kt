/*
 * Covers rules that need no TV or network: reading back a pairing link, choosing the stored
 * palette by night mode, InkCodec's binary stroke format and its rejections, HidReports' mapping
 * of text to key usages for both layouts, and PairVersionPolicy's parsing of status JSON, version
 * comparison and update advice.
 */
package ru.braririo.screen

import android.graphics.drawable.ColorDrawable
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun pairingLinkReadsBack() {
        val pair = Pairing("192.168.1.20", "0123456789abcdef")
        // The code comes back upper-case after a round trip, so a lower-case code is read back as
        // its upper-case copy.
        assertEquals(pair.copy(code = "0123456789ABCDEF"), Pairing.parse(pair.encode()))
    }

    @Test
    @Config(qualifiers = "night")
    fun themeFollowsStoredPaletteAndNightMode() {
        val context = RuntimeEnvironment.getApplication()
        AppTheme.save(context, PalettePreference.MINT)
        val activity = Robolectric.buildActivity(DiagnosticActivity::class.java).setup().get()
        // In night mode the window background uses the palette's dark page colour.
        assertEquals(PalettePreference.MINT.dark.page, (activity.window.decorView.background as ColorDrawable).color)
        RuntimeEnvironment.setQualifiers("notnight")
        // After switching to not-night, the same stored palette resolves to its light variant.
        assertEquals(PalettePreference.MINT.light, AppTheme.palette(context))
    }

    /**
     * Writes version, stroke count 1, colour, width 6 and a point count of points.size / 3, then
     * every float and any trailing zero bytes.
     */
    private fun ink(vararg points: Float, version: Int = 1, trailing: Int = 0) = ByteArrayOutputStream().also {
        DataOutputStream(it).apply {
            writeInt(version); writeInt(1); writeInt(0xFF112233.toInt()); writeFloat(6f); writeInt(points.size / 3)
            points.forEach(::writeFloat); repeat(trailing) { writeByte(0) }
        }
    }.toByteArray()

    @Test
    fun inkCodecDecodesStrokesAndRejectsBadInput() {
        val strokes = InkCodec.decode(ink(10f, 20f, 1f, 30f, 40f, .5f))
        assertEquals(listOf(InkDocument.Point(10f, 20f, 1f), InkDocument.Point(30f, 40f, .5f)), strokes.single().points)
        assertThrows(IllegalArgumentException::class.java) { InkCodec.decode(ink(10f, 20f, 1f, version = 2)) }
        assertThrows(IllegalArgumentException::class.java) { InkCodec.decode(ink(10f, 20f, 1f, trailing = 1)) }
        // A coordinate of 5000 is outside the accepted range.
        assertThrows(IllegalArgumentException::class.java) { InkCodec.decode(ink(5000f, 20f, 1f)) }
        // Two floats give a point count of 0 with 8 bytes left over; any exception is accepted.
        assertThrows(Exception::class.java) { InkCodec.decode(ink(10f, 20f)) }
    }

    @Test
    fun hidTextGivesOneKeyPerCharacterWithShift() {
        // "!" is Shift with the 1 key, usage 0x1e.
        assertEquals(listOf(HidReports.Key(0x04, 2), HidReports.Key(0x05, 0), HidReports.Key(0x1e, 2)), HidReports.text("Ab!", false))
        // In the Russian layout Ф sits on the A key, ё on 0x35 and № is Shift with the 3 key,
        // usage 0x20.
        assertEquals(listOf(HidReports.Key(0x04, 2), HidReports.Key(0x35, 0), HidReports.Key(0x20, 2)), HidReports.text("Фё№", true))
        // In the Russian layout "." is on the slash key, usage 0x38, without Shift.
        assertEquals(HidReports.Key(0x38, 0), HidReports.text(".", true).single())
        assertThrows(IllegalArgumentException::class.java) { HidReports.text("€", false) }
    }

    @Test
    fun pairVersionPolicyReadsDottedVersionsAndTvRelease() {
        val tv = PairVersionPolicy.parseStatus("""{"version":"1.1.0","versionCode":34,"contentProtocol":1,"capabilities":["library","playlists","resumable-upload"]}""")
        assertTrue(PairVersionPolicy.supportsLibrary(tv))
        // Parts are compared as numbers, so 10 is greater than 9.
        assertEquals(1, PairVersionPolicy.compareVersions("1.10.0", "1.9.2"))
        // Status JSON with only the two-part version "1.1" is refused.
        assertThrows(IllegalArgumentException::class.java) { PairVersionPolicy.parseStatus("""{"version":"1.1"}""") }
        fun release(role: String, code: Long) = UpdateRelease("ru.braririo.screen.$role", code, "1.2.0", 26, 1, "", "", "")
        // The TV role has release 40 published and the phone only 34, so the advice names the TV
        // first and says no newer phone build exists.
        val advice = PairVersionPolicy.updateOrder(34, 35, tv, mapOf("phone" to release("phone", 34), "tv" to release("tv", 40)))
        assertEquals("Сначала обновите ТВ до 1.2.0. Более новой версии телефона не опубликовано.", advice)
    }
}
