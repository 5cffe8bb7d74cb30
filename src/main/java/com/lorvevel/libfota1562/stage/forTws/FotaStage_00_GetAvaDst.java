package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * Asks the agent where it can relay to and keeps the partner as the destination of every relay
 * stage; without a partner it fails with PARTNER_NOT_FOUND.
 */
public class FotaStage_00_GetAvaDst extends FotaStage {
    public FotaStage_00_GetAvaDst(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "00_GetAvaDst";
        mRaceId = RaceId.GET_AVA_DST;
        mFotaStageIndex = FotaStageEnum.GetAvaDst;
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompleted(int raceId, byte[] frame, byte status, int packetLength) {
        if (status == 0) {
            // [dst type, dst id]...
            Dst partner = null;
            for (int i = 7; i + 1 < frame.length; i += 2) {
                if (frame[i] == RaceId.DST_PARTNER) {
                    partner = new Dst(frame[i], frame[i + 1]);
                }
            }
            if (partner == null) {
                setError(FotaErrorEnum.PARTNER_NOT_FOUND, TAG + ": no partner");
            }
            mOtaMgr.setAwsPeerDst(partner);
        }
        return updatePacketStatus(status);
    }
}
