/*
 * Reuses the erase-status query stage for the Partner over a relay. Both constructors set the
 * outer command to relay and the inner one to erase status, each answered by an indication. The
 * second constructor also stores a given stream. placeCmd wraps the query, queues it, and marks
 * the Partner as the role in progress on the shared manager.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_13_GetEraseStatus;

import java.io.InputStream;

/**
 * Queries the Partner's erase status through a relay command.
 */
public class FotaStage_23_GetEraseStatusRelay extends FotaStage_13_GetEraseStatus {

    public FotaStage_23_GetEraseStatusRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "23_GetEraseStatusRelay";

        mRaceId = RaceId.RELAY;
        mRaceRespType = RaceId.TYPE_INDICATION;
        mRelayRaceId = RaceId.ERASE_STATUS;
        mRelayRaceRespType = RaceId.TYPE_INDICATION;
        mIsRelay = true;
        mTargetRoleId = AgentPartnerEnum.PARTNER.getId();
        mFotaStageIndex = FotaStageEnum.TwsGetEraseStatus;
    }

    /**
     * Same setup as the constructor above, except that the given stream is also kept in
     * mInputStream.
     */
    public FotaStage_23_GetEraseStatusRelay(Lorvevel1562FotaMgr otaMgr, InputStream inputStream) {
        super(otaMgr);
        TAG = "23_GetEraseStatusRelay";

        mRaceId = RaceId.RELAY;
        mRaceRespType = RaceId.TYPE_INDICATION;
        mRelayRaceId = RaceId.ERASE_STATUS;
        mRelayRaceRespType = RaceId.TYPE_INDICATION;
        mIsRelay = true;
        mInputStream = inputStream;
        mTargetRoleId = AgentPartnerEnum.PARTNER.getId();
        mFotaStageIndex = FotaStageEnum.TwsGetEraseStatus;
    }

    @Override
    protected void placeCmd(RacePacket cmd) {
        RacePacket relayCmd = createWrappedRelayPacket(cmd);
        mCmdPacketQueue.offer(relayCmd);
        // Keyed by TAG rather than by a per-command key, so a reply is looked up under the stage's
        // name.
        mCmdPacketMap.put(TAG, relayCmd);
        // Records on the shared manager that the Partner is now the role in progress.
        mOtaMgr.mProgressRoleIndex = AgentPartnerEnum.PARTNER;
    }

}
