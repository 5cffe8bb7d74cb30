package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_12_WriteFlash;

public class FotaStage_22_WriteFlashRelay extends FotaStage_12_WriteFlash {
    public FotaStage_22_WriteFlashRelay(Lorvevel1562FotaMgr aiIohaFotaMgr) {
        super(aiIohaFotaMgr);
        TAG = "22_WriteFlashRelay";

        mRaceId = 0x0d01;
        mRaceRespType = 0x5D;
        mRelayRaceId = 0x0402;
        mRelayRaceRespType = 0x5B;
        mIsRelay = true;
        mTargetRoleId = AgentPartnerEnum.PARTNER.getId();
        mFotaStageIndex = FotaStageEnum.TwsWriteFlash;
    }

    @Override
    protected void placeCmd(RacePacket cmd, String timerTag) {
        // Each write is wrapped in a relay packet and stored under its timer tag, so each response
        // can be matched to its own command.
        RacePacket relayCmd = createWrappedRelayPacket(cmd);
        relayCmd.setQueryKey(timerTag);

        mCmdPacketQueue.offer(relayCmd);
        mCmdPacketMap.put(timerTag, relayCmd);
        // Counted under the Partner role id set in the constructor, so Partner writes are tallied
        // apart from other roles.
        gRealWriteCmdCount[mTargetRoleId]++;
    }
}
