/*
 * Sends one SHA-256 query per 4 KB block of the role's image, keyed by the block's flash address.
 * For each answer it hashes the same block of the image, and a match clears that block's to-write
 * flag. getSkipType then uses the to-write and erased flags that GetEraseStatus set up to decide
 * which of the following stages to drop.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.SHA256;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.util.Arrays;

/**
 * Compares the SHA-256 of each 4 KB block of the image with that of the flash under it; equal
 * blocks need no writing. Nothing to write skips erase and write (All_stages); only erased blocks
 * to write skips erase (Erase_stages).
 */
public class FotaStage_14_ComparePartition extends FotaStage {
    public FotaStage_14_ComparePartition(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "14_ComparePartition";
        mRaceId = RaceId.FLASH_SHA256;
        mFotaStageIndex = FotaStageEnum.ComparePartition;
    }

    @Override
    public void genRacePackets() {
        byte[] bin = gFotaBin[mTargetRoleId];
        int start = mOtaMgr.getFotaPartitionStartAddress();
        for (int offset = 0; offset < bin.length; offset += BLOCK_SIZE) {
            // The last query covers only the tail of the image: a 10000-byte image with 4 KB
            // blocks asks for 4096, 4096 and 1808 bytes.
            placeCmd(newCmd(flashParam(start + offset, Math.min(BLOCK_SIZE, bin.length - offset))), key(start + offset));
        }
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompleted(int raceId, byte[] frame, byte status, int packetLength) {
        // [storage type, address (4), SHA-256 (32)]
        int address = readInt(frame, 8);
        if (status == 0) {
            byte[] bin = gFotaBin[mTargetRoleId];
            // The echoed address minus the partition start gives the image offset, and that offset
            // divided by BLOCK_SIZE picks the flag to clear.
            int offset = address - mOtaMgr.getFotaPartitionStartAddress();
            byte[] block = Arrays.copyOfRange(bin, offset, Math.min(offset + BLOCK_SIZE, bin.length));
            if (Arrays.equals(SHA256.calculate(block), Arrays.copyOfRange(frame, 12, 44))) {
                gBlockToWrite[mTargetRoleId][offset / BLOCK_SIZE] = false;
            }
        }
        return updatePacketStatus(key(address), status);
    }

    @Override
    public SKIP_TYPE getSkipType() {
        boolean isAnyToWrite = false;
        boolean isAllErased = true;
        for (int i = 0; i < gBlockToWrite[mTargetRoleId].length; i++) {
            if (gBlockToWrite[mTargetRoleId][i]) {
                isAnyToWrite = true;
                // The erased state counts only for blocks still to write: if blocks 1 and 2 are to
                // write and both are erased, the result is Erase_stages even when block 0 is not
                // erased.
                isAllErased &= gBlockErased[mTargetRoleId][i];
            }
        }
        return !isAnyToWrite ? SKIP_TYPE.All_stages : isAllErased ? SKIP_TYPE.Erase_stages : SKIP_TYPE.None;
    }
}
