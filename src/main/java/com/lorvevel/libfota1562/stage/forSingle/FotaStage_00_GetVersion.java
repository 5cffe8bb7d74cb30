/*
 * Sends the version query to the given recipients and copies the version bytes out of a successful
 * answer into the manager, as the partner's version for a relayed stage and the agent's otherwise.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.util.Arrays;

/**
 * Firmware version text of the device.
 */
public class FotaStage_00_GetVersion extends FotaStage {
    public FotaStage_00_GetVersion(Lorvevel1562FotaMgr otaMgr, byte[] recipients) {
        super(otaMgr);
        TAG = "00_GetVersion";
        mRaceId = RaceId.GET_VERSION;
        mFotaStageIndex = FotaStageEnum.GetVersion;
        mPayload = recipientList(recipients);
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompleted(int raceId, byte[] frame, byte status, int packetLength) {
        if (status == 0) {
            // [count, recipient, length, version]
            byte[] version = Arrays.copyOfRange(frame, 10, 10 + (frame[9] & 0xFF));
            if (mIsRelay) {
                mOtaMgr.setPartnerVersion(version);
            } else {
                mOtaMgr.setAgentVersion(version);
            }
        }
        return updatePacketStatus(status);
    }
}
