/*
 * Reuses the flash-write stage for the Partner. The constructor retargets the inherited fields so
 * each write is sent wrapped in a relay command that is answered by an indication, while the inner
 * write still expects a response.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_12_WriteFlash;

public class FotaStage_22_WriteFlashRelay extends FotaStage_12_WriteFlash {
    public FotaStage_22_WriteFlashRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "22_WriteFlashRelay";

        // The outer id and reply type belong to the relay, and the inner ones belong to the
        // wrapped write.
        mRaceId = RaceId.RELAY;
        mRaceRespType = RaceId.TYPE_INDICATION;
        mRelayRaceId = RaceId.WRITE_FLASH;
        mRelayRaceRespType = RaceId.TYPE_RESPONSE;
        mIsRelay = true;
        mTargetRoleId = AgentPartnerEnum.PARTNER.getId();
        mFotaStageIndex = FotaStageEnum.TwsWriteFlash;
    }

    @Override
    protected void placeCmd(RacePacket cmd, String key) {
        // Each write is wrapped in a relay packet and stored under its key, so each response
        // can be matched to its own command.
        RacePacket relayCmd = createWrappedRelayPacket(cmd);
        relayCmd.setQueryKey(key);

        mCmdPacketQueue.offer(relayCmd);
        mCmdPacketMap.put(key, relayCmd);
        // Counts the queued writes in the shared per-role counter, at the slot indexed by the
        // Partner's role id.
        gRealWriteCmdCount[mTargetRoleId]++;
    }
}
