package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * Reads the device's FOTA state and hands it to the manager, which picks the next step from it.
 * The stage marks its command first, since that step may replace the stage queue.
 */
public class FotaStage_00_QueryState extends FotaStage {
    public FotaStage_00_QueryState(Lorvevel1562FotaMgr otaMgr, byte[] recipients) {
        super(otaMgr);
        TAG = "00_QueryState";
        mRaceId = RaceId.QUERY_STATE;
        mFotaStageIndex = FotaStageEnum.QueryState;
        mPayload = recipientList(recipients);
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompleted(int raceId, byte[] frame, byte status, int packetLength) {
        PacketStatusEnum result = updatePacketStatus(status);
        if (result == PacketStatusEnum.Success) {
            // [count, recipient, state (2)]
            byte[] state = {frame[9], frame[10]};
            if (mIsRelay) {
                mOtaMgr.setClientFotaState(state);
            } else {
                mOtaMgr.setAgentFotaState(state);
            }
        }
        return result;
    }
}
