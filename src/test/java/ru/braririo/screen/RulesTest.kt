package ru.braririo.screen

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun pairingLinkReadsBack() {
        val pair = Pairing("192.168.1.20", "0123456789abcdef")
        assertEquals(pair.copy(code = "0123456789ABCDEF"), Pairing.parse(pair.encode()))
    }

    @Test
    fun tlsListenerGivesPin() {
        val listener = LocalTls.listen(0)
        listener.socket.close()
        assertEquals(64, listener.pin.length)
    }
}
