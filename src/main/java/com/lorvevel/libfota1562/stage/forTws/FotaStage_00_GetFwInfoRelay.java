/*
 * Runs the forSingle firmware-info stage for the given recipients under the TwsGetFwInfo relay
 * value, changing only where its command is placed and where the reply goes.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_GetFwInfo;

/**
 * 00_GetFwInfo, relayed to the partner.
 */
public class FotaStage_00_GetFwInfoRelay extends FotaStage_00_GetFwInfo {
    public FotaStage_00_GetFwInfoRelay(Lorvevel1562FotaMgr otaMgr, byte[] recipients) {
        super(otaMgr, recipients);
        TAG = "00_GetFwInfoRelay";
        relayToPartner(FotaStageEnum.TwsGetFwInfo);
    }

    @Override
    protected void placeCmd(RacePacket packet) {
        // Placement goes through the two-argument placeCmd, passing this stage's TAG.
        placeCmd(packet, TAG);
    }

    @Override
    protected void passToMgr(byte[] data) {
        // The override replaces the parent's handling: reply bytes are stored through
        // setPartnerFwInfo.
        mOtaMgr.setPartnerFwInfo(data);
    }
}
