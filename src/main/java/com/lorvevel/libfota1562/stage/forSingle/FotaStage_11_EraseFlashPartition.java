/*
 * Sends one erase command for each 4 KB block that is still marked to-write and was not reported
 * erased, and counts those commands in gRealEraseCmdCount for the role. Each command is keyed by
 * its block address, which the answer echoes back so the matching command's status is updated.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * Erases the 4 KB blocks that are to be written and are not erased yet.
 */
public class FotaStage_11_EraseFlashPartition extends FotaStage {
    public FotaStage_11_EraseFlashPartition(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "11_EraseFlashPartition";
        mRaceId = RaceId.ERASE_FLASH;
        mFotaStageIndex = FotaStageEnum.EraseFlash;
    }

    @Override
    public void genRacePackets() {
        int role = mTargetRoleId;
        int start = mOtaMgr.getFotaPartitionStartAddress();
        // The count is reset before the loop, so a rerun of the stage counts only the commands it
        // places itself.
        gRealEraseCmdCount[role] = 0;
        for (int i = 0; i < gBlockToWrite[role].length; i++) {
            if (gBlockToWrite[role][i] && !gBlockErased[role][i]) {
                // Block i starts at the partition start plus i times BLOCK_SIZE; for example, with
                // a start of 0x10000 and 4 KB blocks, block 3 is erased at 0x13000.
                int address = start + i * BLOCK_SIZE;
                placeCmd(newCmd(flashParam(address, BLOCK_SIZE)), key(address));
                gRealEraseCmdCount[role]++;
            }
        }
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompleted(int raceId, byte[] frame, byte status, int packetLength) {
        // [storage type, address (4)]
        return updatePacketStatus(key(readInt(frame, 8)), status);
    }
}
