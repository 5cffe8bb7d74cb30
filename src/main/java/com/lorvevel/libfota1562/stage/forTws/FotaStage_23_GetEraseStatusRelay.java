package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_13_GetEraseStatus;

import java.io.InputStream;

/**
 * Queries the Partner's erase status through a relay command.
 */
public class FotaStage_23_GetEraseStatusRelay extends FotaStage_13_GetEraseStatus {

    public FotaStage_23_GetEraseStatusRelay(Lorvevel1562FotaMgr aiIohaFotaMgr) {
        super(aiIohaFotaMgr);
        TAG = "23_GetEraseStatusRelay";

        mRaceId = 0x0d01;
        mRaceRespType = 0x5D;
        mRelayRaceId = 0x0433;
        mRelayRaceRespType = 0x5D;
        mIsRelay = true;
        mTargetRoleId = AgentPartnerEnum.PARTNER.getId();
        mFotaStageIndex = FotaStageEnum.TwsGetEraseStatus;
    }

    /**
     * Same setup as the other constructor, plus keeping the given input stream.
     */
    public FotaStage_23_GetEraseStatusRelay(Lorvevel1562FotaMgr aiIohaFotaMgr, InputStream inputStream) {
        super(aiIohaFotaMgr);
        TAG = "23_GetEraseStatusRelay";

        mRaceId = 0x0d01;
        mRaceRespType = 0x5D;
        mRelayRaceId = 0x0433;
        mRelayRaceRespType = 0x5D;
        mIsRelay = true;
        mInputStream = inputStream;
        mTargetRoleId = AgentPartnerEnum.PARTNER.getId();
        mFotaStageIndex = FotaStageEnum.TwsGetEraseStatus;
    }

    @Override
    protected void placeCmd(RacePacket cmd) {
        RacePacket detachAgentInfoReqCmd = createWrappedRelayPacket(cmd);
        mCmdPacketQueue.offer(detachAgentInfoReqCmd);
        // Stored under TAG rather than a per-command key, so only one query per stage is tracked;
        // placing another replaces the map entry.
        mCmdPacketMap.put(TAG, detachAgentInfoReqCmd);
        // While this query is pending, progress is reported against the Partner.
        mOtaMgr.mProgressRoleIndex = AgentPartnerEnum.PARTNER;
    }

}
