package com.dallelor.pamu.bluetooth

import org.junit.Assert.assertEquals
import org.junit.Test

/** How the service cuts the RFCOMM stream into frames, by their first byte. */
class BluetoothServiceTest {
    private fun length(vararg bytes: Int) = BluetoothService.getFrameLength(ByteArray(bytes.size) { bytes[it].toByte() }, 0, bytes.size)

    @Test
    fun framesAreCutByTheirFirstByte() {
        // GAIA: 8-byte header + payload length, + 1 when the flags ask for a checksum; 0 until the length is in
        assertEquals(10, length(0xFF, 1, 0, 2, 0, 0x0A, 0x02, 0xB1))
        assertEquals(11, length(0xFF, 1, 1, 2))
        assertEquals(0, length(0xFF, 1, 0))
        // vendor frame: 32-bit little-endian total length at bytes 8..11; a length under the header starts no frame
        assertEquals(0x0110, length(0xEF, 1, 0, 0xFF, 0xB1, 0x02, 0x11, 0x22, 0x10, 0x01, 0, 0))
        assertEquals(0, length(0xEF, 1, 0, 0xFF, 0xB1, 0x02, 0x11, 0x22, 0x10, 0x01, 0))
        assertEquals(-1, length(0xEF, 1, 0, 0xFF, 0xB1, 0x02, 0x11, 0x22, 11, 0, 0, 0))
        // RACE: 4 + the 16-bit little-endian length at bytes 2..3
        assertEquals(4 + 0x0103, length(0x05, 0x5B, 0x03, 0x01))
        assertEquals(0, length(0x05, 0x5B, 0x03))
        assertEquals(-1, length(0x42, 0, 0, 0))
    }
}
