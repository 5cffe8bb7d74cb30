/*
 * Checks the vendor frame codec and the two managers that poll over it. A request gets a 12-byte
 * header: bytes 4..5 hold the command, low byte first, and bytes 8..11 hold the total length.
 * Received frames are parsed and sent to the success or failure callback by the state byte after
 * the header. RACE frames pass on whole and short frames are dropped. The second test drives
 * LorvevelDataMgr and LorvevelInfoMgr with a send lambda that records each command, feeds them
 * answers, and idles the main looper to count the polls each one schedules before and after it is
 * stopped.
 */
package com.dallelor.pamu.bluetooth.lorvevel

import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The vendor frames of the T10M: built with their header, answers parsed and routed by their state; the polls on them. */
@RunWith(RobolectricTestRunner::class)
class LorvevelPacketTest {
    /**
     * Turns Int literals into bytes so values above 0x7F can be written plainly; 0xFF becomes the
     * signed byte -1.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun aRequestCarriesItsCommandAndTotalLength() {
        // Command 0x0231 lands as 0x31, 0x02 at bytes 4..5, and the length 13 is the 12-byte
        // header plus the single payload byte.
        assertArrayEquals(bytes(0xEF, 1, 0, 0xFF, 0x31, 0x02, 0x11, 0x22, 13, 0, 0, 0, 0xFF),
            LorvevelPacket(0x0231, bytes(0xFF)).buildBytes())
    }

    @Test
    fun answersGoToSuccessOrFailureByTheirState() {
        val heard = mutableListOf<String>()
        // Records which callback each frame reaches, showing the bean's command id when it has one
        // and otherwise the payload size.
        val manager = object : LorvevelManager() {
            override fun receiveSuccessfulAcknowledgement(p: LorvevelPacket) {
                heard.add("ok " + (p.bean.cmdID ?: p.payload.size) + " " + (p.bean.payload?.toList() ?: ""))
            }
            override fun receiveUnsuccessfulAcknowledgement(p: LorvevelPacket) {
                heard.add("refused " + p.bean.cmdID + " " + p.bean.state)
            }
            override fun sendLorvevelPacket(packet: ByteArray) = true
        }
        // Length 15 is the header, the state byte 0 and the two data bytes 80 and 70, which come
        // back as the bean's payload.
        manager.onReceiveData(bytes(0xEF, 1, 0, 0xFF, 0xB5, 0x82, 0x11, 0x22, 15, 0, 0, 0, 0, 80, 70))
        // State 1 at byte 12 sends the frame to the failure callback along with that state.
        manager.onReceiveData(bytes(0xEF, 1, 0, 0xFF, 0x36, 0x82, 0x11, 0x22, 13, 0, 0, 0, 1))
        manager.onReceiveData(bytes(0x05, 0x5B, 3, 0, 0x01, 0x0A, 0)) // a RACE frame goes on whole
        manager.onReceiveData(bytes(0xEF, 1, 0)) // too short: dropped
        // The RACE frame has no vendor command id, so its entry shows the payload size 7, which is
        // the whole frame, and no bean payload.
        assertEquals(listOf("ok 82b5 [80, 70]", "refused 8236 1", "ok 7 "), heard)
    }

    /** An answer to command [ack] in [state] with [data], as the earbuds send it. */
    private fun answer(ack: Int, state: Int, vararg data: Int) =
        bytes(0xEF, 1, 0, 0xFF, ack and 0xFF, ack shr 8, 0x11, 0x22, 13 + data.size, 0, 0, 0, state, *data)

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun ancModeRefusalsReachTheScreenAndPollsRunOneAtATimeUntilStopped() {
        val sent = mutableListOf<Int>()
        val heard = mutableListOf<String>()
        // Rebuilds the command from bytes 4..5, low byte first, so every request and poll is
        // recorded as a number such as 0x02B1.
        val anc = LorvevelDataMgr({ sent.add(it[4].toInt() and 0xFF or (it[5].toInt() and 0xFF shl 8)) },
            object : LorvevelDataMgr.HandleCallBackListener {
                override fun getANCModelLorvevel(value: ByteArray?, state: Int) { heard.add("get $state ${value?.toList()}") }
                override fun setANCModelLorvevel(state: Int) { heard.add("set $state") }
            })
        // Both identical requests go out; the answers to 0x02B1 arrive as 0x82B1.
        anc.sendLorvevelRequest(LorvevelDataMgr.Information.GET_ANC_MODEL)
        anc.sendLorvevelRequest(LorvevelDataMgr.Information.GET_ANC_MODEL)
        anc.onReceiveData(answer(0x82B1, 1))
        anc.onReceiveData(answer(0x82B1, 0, 0xFF))
        anc.onReceiveData(answer(0x8231, 1))
        // The refusal still reaches getANCModelLorvevel with its state and an empty value, and
        // 0xFF arrives as -1.
        assertEquals(listOf("get 1 []", "get 0 [-1]", "set 1"), heard)
        // Two seconds of main-looper time let the answers schedule their poll.
        idle(2000)
        assertEquals(listOf(0x02B1, 0x02B1, 0x02B1), sent) // one poll for both answers
        // After the stop, a late answer must not schedule another poll, so five more seconds add
        // no sends.
        anc.stopGetANCModel()
        anc.onReceiveData(answer(0x82B1, 0, 1)) // the poll's answer, come after the stop
        idle(5000)
        assertEquals(3, sent.size)

        // sent already holds the three ANC sends, so a size of 6 below means two battery requests
        // plus exactly one poll in ten seconds.
        val battery = mutableListOf<String>()
        val info = LorvevelInfoMgr({ sent.add(0x02B5) }, object : LorvevelInfoMgr.HandleCallBackListener {
            override fun getFirmwareVerLorvevel(value: ByteArray?, state: Int) {}
            override fun getBatteryLorvevel(value: ByteArray?, state: Int) { battery.add("${value?.toList()}") }
        })
        info.sendLorvevelRequest(LorvevelInfoMgr.Information.GET_BATTERY)
        info.sendLorvevelRequest(LorvevelInfoMgr.Information.GET_BATTERY)
        info.onReceiveData(answer(0x82B5, 0, 80, 70))
        info.onReceiveData(answer(0x82B5, 0, 80, 60))
        idle(10000)
        assertEquals(6, sent.size)
        info.stopGetBattery()
        // The stopped manager still passes this answer to the listener, which gives the third
        // entry, but it schedules nothing more.
        info.onReceiveData(answer(0x82B5, 0, 80, 60))
        idle(20000)
        assertEquals(6, sent.size)
        assertEquals(listOf("[80, 70]", "[80, 60]", "[80, 60]"), battery)
    }
}
