package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * The device applies the image it holds and reboots, so the link drops while gIsDoingCommit is
 * set. A refused commit clears the flag again.
 */
public class FotaStage_05_Commit extends FotaStage {
    public FotaStage_05_Commit(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "05_Commit";
        mRaceId = RaceId.COMMIT;
        mFotaStageIndex = FotaStageEnum.Commit;
    }

    @Override
    public void genRacePackets() {
        gIsDoingCommit = true;
        super.genRacePackets();
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompleted(int raceId, byte[] frame, byte status, int packetLength) {
        if (status != 0) {
            gIsDoingCommit = false;
        }
        return updatePacketStatus(status);
    }
}
