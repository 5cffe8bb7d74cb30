/*
 * Checks the FOTA stages of the 1562 library one at a time, against a manager whose send listener
 * only records frames. Each stage is started, its frames are read from sent, and answers built
 * with RacePacket go to handleResp. The return value, isCompleted, isErrorOccurred, errorCode and
 * skipType then show how the stage took them. The compare stage is built with the manager alone,
 * yet its skip reflects the erase bitmap answered before it. The last test parses NVR files
 * straight from a temp file.
 */
package com.lorvevel.libfota1562

import com.lorvevel.libbase.RaceCommand.packet.RacePacket
import com.lorvevel.libbase.relay.Dst
import com.lorvevel.libfota1562.constant.FotaErrorEnum
import com.lorvevel.libfota1562.constant.RaceId.*
import com.lorvevel.libfota1562.nvr.NvrBinParser
import com.lorvevel.libfota1562.stage.FotaStage
import com.lorvevel.libfota1562.stage.ILorvevelFotaStage.SKIP_TYPE
import com.lorvevel.libfota1562.stage.forSingle.*
import com.lorvevel.libfota1562.stage.forTws.FotaStage_WriteStateRelay
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest

/** The rules the T10M update rests on: RACE frames, the relay to the partner, the stage contract, flash writing, NVR files. */
@RunWith(RobolectricTestRunner::class)
class FotaStageRulesTest {
    /**
     * Every frame any stage sends, in order; each test starts with a fresh list.
     */
    private val sent = mutableListOf<ByteArray>()
    /**
     * The partner destination, the partition start 0x200000 and storage type 0 are set directly,
     * so stages run without the earlier info stages.
     */
    private val mgr = Lorvevel1562FotaMgr("A0:10:00:00:00:02", RuntimeEnvironment.getApplication()).apply {
        setSendDataListener { sent.add(it) }
        awsPeerDst = Dst(DST_PARTNER, 1)
        fotaPartitionStartAddress = 0x200000
        fotaStorageType = 0
    }

    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    /**
     * Packs a 32-bit value little-endian, as addresses and lengths go in the payloads;
     * le(0x201000) is 00 10 20 00.
     */
    private fun le(v: Int) = b(v, v shr 8, v shr 16, v shr 24)
    private fun frame(type: Byte, id: Int, payload: ByteArray) = RacePacket(type, id, payload).raw
    /**
     * Builds the answer with the type that answerType gives for the id, hands it to handleResp and
     * returns the status it yields.
     */
    private fun answer(stage: FotaStage, id: Int, payload: ByteArray) =
        stage.handleResp(id, frame(answerType(id), id, payload), answerType(id))

    @Test
    fun framesAndTheRelayToThePartner() {
        // The length 4 at bytes 2..3 counts the 2-byte id, written 0x02 0x04, plus the 2 payload
        // bytes.
        assertArrayEquals(b(5, 0x5A, 4, 0, 0x02, 0x04, 7, 8), RacePacket(TYPE_CMD, WRITE_FLASH, b(7, 8)).raw)
        // The agent's own stage sends sent[0], which the relay stage must wrap unchanged.
        FotaStage_WriteState(mgr, 0x0311).start()
        val relay = FotaStage_WriteStateRelay(mgr, 0x0311)
        relay.start()
        // the partner's command goes whole inside a relay to the partner's destination
        assertArrayEquals(frame(TYPE_CMD, RELAY, b(DST_PARTNER.toInt(), 1) + sent[0]), sent[1])
        val wrapped = { inner: ByteArray -> frame(TYPE_INDICATION, RELAY, b(DST_PARTNER.toInt(), 1) + inner) }
        val ok = frame(TYPE_RESPONSE, WRITE_STATE, b(0))
        assertFalse(relay.isExpectedResp(TYPE_RESPONSE, WRITE_STATE, ok)) // the agent's own answer
        // A relay that holds another command's answer does not belong to this stage either.
        assertFalse(relay.isExpectedResp(TYPE_INDICATION, RELAY, wrapped(frame(TYPE_RESPONSE, WRITE_NV, b(0)))))
        assertTrue(relay.isExpectedResp(TYPE_INDICATION, RELAY, wrapped(ok)))
        // The wrapped status 0 is returned and completes the stage.
        assertEquals(0.toByte(), relay.handleResp(RELAY, wrapped(ok), TYPE_INDICATION))
        assertTrue(relay.isCompleted)
    }

    @Test
    fun busyAnswersAreSentAgainRefusalsAndSilenceAreErrors() {
        val stage = FotaStage_WriteState(mgr, 0x0311)
        stage.start()
        // 0xD0 comes back as the result, and the next prePollCmdQueue sends the same frame again.
        assertEquals(0xD0.toByte(), answer(stage, WRITE_STATE, b(0xD0)))
        stage.prePollCmdQueue()
        assertEquals(2, sent.size)
        assertArrayEquals(sent[0], sent[1])
        assertEquals(0.toByte(), answer(stage, WRITE_STATE, b(0)))
        assertTrue(stage.isCompleted && !stage.isErrorOccurred)
        assertEquals(-4, answer(stage, WRITE_STATE, b(0)).toInt()) // nothing waits for it: left to others

        val refused = FotaStage_WriteState(mgr, 0x0311).apply { start() }
        // Status 1 is a refusal, which marks the stage as failed with ERROR_STATUS.
        answer(refused, WRITE_STATE, b(1))
        assertTrue(refused.isErrorOccurred)
        assertEquals(FotaErrorEnum.ERROR_STATUS, refused.errorCode)

        val info = FotaStage_00_GetFwInfo(mgr, b(0)).apply { start() }
        assertEquals(1.toByte(), answer(info, FW_INFO, b(1))) // a brief refusal: no info to read
        assertTrue(info.isErrorOccurred)

        val silent = FotaStage_WriteState(mgr, 0x0311).apply { start() }
        silent.prePollCmdQueue() // after a timeout the unanswered command goes again
        assertArrayEquals(sent[sent.size - 2], sent.last())
        // The first three checks give false and the fourth gives true, after which the error code
        // is RESPONSE_TIMEOUT.
        assertEquals(listOf(false, false, false, true), (1..4).map { silent.isRetryUpToLimit })
        assertEquals(FotaErrorEnum.RESPONSE_TIMEOUT, silent.errorCode)
    }

    @Test
    fun onlyChangedBlocksAreWrittenInChunksThenCheckedWhole() {
        // 0x1000 + 700 makes 4796 bytes: a full 4 KB block 0 and a 700-byte block 1.
        val image = ByteArray(0x1000 + 700) { (it * 7).toByte() }
        // Runs a fresh erase-status stage over the image with the given bitmap and returns what it
        // decides to skip.
        val erased = { bits: Int ->
            FotaStage_13_GetEraseStatus(mgr, image.inputStream()).also {
                it.start()
                // The answer covers 0x2000 bytes from 0x200000, which is two blocks, with one bit
                // per block and bit 0 for block 0.
                answer(it, ERASE_STATUS, b(0, 0) + le(0x200000) + le(0x2000) + b(bits))
            }.skipType
        }
        assertEquals(SKIP_TYPE.CompareErase_stages, erased(0b11)) // all erased: no compare, no erase
        assertEquals(SKIP_TYPE.None, erased(0b10)) // block 1 erased

        val compare = FotaStage_14_ComparePartition(mgr)
        compare.start()
        val sha = MessageDigest.getInstance("SHA-256").digest(image.copyOf(0x1000))
        // The hash that matches block 0 marks it as already in flash; the zero hash for block 1
        // does not match.
        answer(compare, FLASH_SHA256, b(0, 0) + le(0x200000) + sha) // block 0 already there
        answer(compare, FLASH_SHA256, b(0, 0) + le(0x201000) + ByteArray(32))
        assertEquals(SKIP_TYPE.Erase_stages, compare.skipType) // block 1 to write, and it is erased

        sent.clear()
        val write = FotaStage_12_WriteFlash(mgr)
        write.start()
        // Only block 1 is written, in 0x200-byte chunks: 512 bytes at 0x201000 and the remaining
        // 188 at 0x201200.
        assertEquals(2, sent.size)
        assertArrayEquals(frame(TYPE_CMD, WRITE_FLASH, b(0) + le(0x201000) + image.copyOfRange(0x1000, 0x1200)), sent[0])
        assertArrayEquals(frame(TYPE_CMD, WRITE_FLASH, b(0) + le(0x201200) + image.copyOfRange(0x1200, image.size)), sent[1])
        // Chunks may be acknowledged in any order, since each answer names the address it wrote.
        answer(write, WRITE_FLASH, b(0, 0) + le(0x201200))
        assertEquals(-4, answer(write, WRITE_FLASH, b(0, 0) + le(0x200000)).toInt()) // no write there
        assertFalse(write.isCompleted)
        answer(write, WRITE_FLASH, b(0, 0) + le(0x201000))
        assertTrue(write.isCompleted)

        val check = FotaStage_04_CheckIntegrityStorage(mgr)
        check.start()
        // The integrity check spans the whole image from the partition start, 4796 bytes.
        assertArrayEquals(frame(TYPE_CMD, CHECK_INTEGRITY, b(0) + le(0x200000) + le(image.size)), sent.last())
        answer(check, CHECK_INTEGRITY, b(1))
        assertTrue(check.isErrorOccurred)
    }

    @Test
    fun nvrFilesAreReadRecordByRecordAndRefusedWhenCut() {
        val file = File.createTempFile("nvr", ".bin")
        // Each record is a 16-bit key and a 16-bit length, both little-endian, followed by that
        // many value bytes: 0x1234 with AA BB, then 0xF201 with none.
        file.writeBytes(b(0x34, 0x12, 2, 0, 0xAA, 0xBB, 0x01, 0xF2, 0, 0))
        val whole = NvrBinParser(file.path).apply { startParse() }.listNvrDescriptor
        assertEquals(listOf(0x1234, 0xF201), whole.map { it.nvKey })
        assertEquals(listOf(2, 0), whole.map { it.nvValue.size })
        // The length says 3 but only one value byte follows, so the whole list is refused.
        file.writeBytes(b(0x34, 0x12, 3, 0, 0xAA))
        assertNull(NvrBinParser(file.path).apply { startParse() }.listNvrDescriptor)
        // A missing file also leaves the list null.
        assertNull(NvrBinParser(file.path + ".none").apply { startParse() }.listNvrDescriptor)
    }
}
