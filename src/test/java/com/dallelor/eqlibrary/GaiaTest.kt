/*
 * Checks GaiaPacket framing on transports 0 and 1, parsing in both directions and the rejection of
 * malformed frames. It then drives an AGaiaManager subclass that logs each hook call as text and
 * keeps every frame it sends, so one test can compare the order of acknowledgements, refusals,
 * send failures and timeouts.
 */
package com.dallelor.eqlibrary

import android.os.Looper
import com.dallelor.eqlibrary.gaiamanager.AGaiaManager
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** GAIA packets over both transports, and the requests of AGaiaManager: acknowledgements and timeouts. */
@RunWith(RobolectricTestRunner::class)
class GaiaTest {
    /**
     * Lets values above 0x7F, such as 0xFF, be written as int literals; toByte keeps the low eight
     * bits.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun packetsAreFramedByTransportAndParsedBack() {
        // Transport 1 puts four bytes before vendor 0x000A and command 0x0231: 0xFF, 1, 0 and the
        // payload length, here 1. Transport 0, on the next line, has no such prefix, and with a
        // null payload it ends after the command.
        assertArrayEquals(bytes(0xFF, 1, 0, 1, 0, 0x0A, 0x02, 0x31, 0xFF), GaiaPacket(1, 0x0A, 0x0231, bytes(0xFF)).bytes)
        assertArrayEquals(bytes(0, 0x0A, 0x02, 0xB1), GaiaPacket(0, 0x0A, 0x02B1, null).bytes)
        val ack = GaiaPacket(1, bytes(0xFF, 1, 0, 2, 0, 0x0A, 0x82, 0xB1, 0, 1))
        // Command 0x82B1 reads back as 0x02B1 because the 0x8000 bit marks an acknowledgement;
        // status is the first of the two payload bytes.
        assertEquals(listOf(0x02B1, 0, 2), listOf(ack.command, ack.status, ack.payload.size))
        assertEquals(true, ack.isAcknowledgement)
        val event = GaiaPacket(0, bytes(0, 0x0A, 0x40, 0x03, 0x12, 7))
        // Not an acknowledgement, so status is -1, and the byte after command 0x4003 is read as
        // the event.
        assertEquals(listOf(0x4003, 0x12, -1), listOf(event.command, event.event, event.status))
        // Three frames that must be rejected: one only three bytes long, one starting with 0xFE
        // instead of 0xFF, and one whose length byte says 3 but which carries one payload byte.
        for (bad in listOf(bytes(0xFF, 1, 0), bytes(0xFE, 1, 0, 0, 0, 0x0A, 0, 1), bytes(0xFF, 1, 0, 3, 0, 0x0A, 0, 1, 5))) {
            assertThrows(IllegalArgumentException::class.java) { GaiaPacket(1, bad) }
        }
    }

    /** Records what reaches the hooks; sends while [sending]. */
    private class Manager : AGaiaManager(1) {
        val heard = mutableListOf<String>()
        val sent = mutableListOf<GaiaPacket>()
        var sending = true
        override fun receiveSuccessfulAcknowledgement(p: GaiaPacket) { heard.add("ok " + p.command) }
        override fun receiveUnsuccessfulAcknowledgement(p: GaiaPacket) { heard.add("refused " + p.command) }
        override fun manageReceivedPacket(p: GaiaPacket) = false
        override fun hasNotReceivedAcknowledgementPacket(p: GaiaPacket) { heard.add("timeout " + p.command) }
        override fun onSendingFailed(p: GaiaPacket) { heard.add("not sent " + p.command) }
        /**
         * Parses each outgoing frame back with transport 1, the manager's own transport, and
         * reports failure while sending is false.
         */
        override fun sendGAIAPacket(packet: ByteArray): Boolean {
            if (sending) sent.add(GaiaPacket(1, packet))
            return sending
        }
    }

    @Test
    fun requestsWaitForTheirAcknowledgementOrTimeOut() {
        val m = Manager()
        m.createRequest(m.createPacket(1))
        m.createRequest(m.createPacket(2))
        m.createRequest(m.createPacket(2)) // a newer request of a command replaces the older one
        // Status byte 0 acknowledges request 1; the next frame, 0x8003 with status 1, is reported
        // as refused even though no request for 3 was made.
        m.onReceiveGAIAPacket(GaiaPacket(1, 0x0A, 0x8001, bytes(0)).bytes)
        m.onReceiveGAIAPacket(GaiaPacket(1, 0x0A, 0x8003, bytes(1)).bytes)
        m.onReceiveGAIAPacket(GaiaPacket(1, 0x0A, 0x4003, bytes(9)).bytes) // managed by no one: not supported
        m.sending = false
        // With sending off, the request fails at once and is reported before any timeout.
        m.createRequest(m.createPacket(4))
        // Six seconds pass on the main looper. Only the remaining request for 2 times out, and
        // only once, since request 1 was acknowledged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(listOf("ok 1", "refused 3", "not sent 4", "timeout 2"), m.heard)
        val notSupported = m.sent.last()
        // The unmanaged 0x4003 was answered with an acknowledgement of status 1, the last frame
        // sent before sending was turned off.
        assertEquals(listOf(0x4003, true, 1), listOf(notSupported.command, notSupported.isAcknowledgement, notSupported.status))
    }
}
