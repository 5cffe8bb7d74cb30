package com.dallelor.pamu.bluetooth.lorvevel

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The vendor frames of the T10M: built with their header, answers parsed and routed by their state. */
@RunWith(RobolectricTestRunner::class)
class LorvevelPacketTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun aRequestCarriesItsCommandAndTotalLength() {
        assertArrayEquals(bytes(0xEF, 1, 0, 0xFF, 0x31, 0x02, 0x11, 0x22, 13, 0, 0, 0, 0xFF),
            LorvevelPacket(0x0231, bytes(0xFF)).buildBytes())
    }

    @Test
    fun answersGoToSuccessOrFailureByTheirState() {
        val heard = mutableListOf<String>()
        val manager = object : LorvevelManager() {
            override fun receiveSuccessfulAcknowledgement(p: LorvevelPacket) {
                heard.add("ok " + (p.bean.cmdID ?: p.payload.size) + " " + (p.bean.payload?.toList() ?: ""))
            }
            override fun receiveUnsuccessfulAcknowledgement(p: LorvevelPacket) {
                heard.add("refused " + p.bean.cmdID + " " + p.bean.state)
            }
            override fun sendLorvevelPacket(packet: ByteArray) = true
        }
        manager.onReceiveData(bytes(0xEF, 1, 0, 0xFF, 0xB5, 0x82, 0x11, 0x22, 15, 0, 0, 0, 0, 80, 70))
        manager.onReceiveData(bytes(0xEF, 1, 0, 0xFF, 0x36, 0x82, 0x11, 0x22, 13, 0, 0, 0, 1))
        manager.onReceiveData(bytes(0x05, 0x5B, 3, 0, 0x01, 0x0A, 0)) // a RACE frame goes on whole
        manager.onReceiveData(bytes(0xEF, 1, 0)) // too short: dropped
        assertEquals(listOf("ok 82b5 [80, 70]", "refused 8236 1", "ok 7 "), heard)
    }
}
