/*
 * Sends the audio channel query with no payload of its own and stores the channel byte from a
 * successful answer on the manager, as the partner's channel when the stage is relayed and the
 * agent's otherwise.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * Which side the device plays: 1 left, 2 right.
 */
public class FotaStage_00_GetAudioChannel extends FotaStage {
    public FotaStage_00_GetAudioChannel(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "00_GetAudioChannel";
        mRaceId = RaceId.GET_AUDIO_CHANNEL;
        mFotaStageIndex = FotaStageEnum.GetAudioChannel;
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompleted(int raceId, byte[] frame, byte status, int packetLength) {
        // Only a zero status carries a channel; on any other status no setter is called, so the
        // manager keeps whatever value it had.
        if (status == 0) {
            if (mIsRelay) {
                mOtaMgr.setPartnerAudioChannel(frame[7]);
            } else {
                mOtaMgr.setAgentAudioChannel(frame[7]);
            }
        }
        return updatePacketStatus(status);
    }
}
