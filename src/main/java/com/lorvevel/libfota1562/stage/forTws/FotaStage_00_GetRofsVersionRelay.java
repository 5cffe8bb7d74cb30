/*
 * Wraps the forSingle RofsVersion stage for relay under FotaStageEnum.TwsGetRofsVersion, and
 * overrides two methods: command placement goes through TAG, and the reply is filed as the
 * partner's RofsVersion.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_GetRofsVersion;

/**
 * 00_GetRofsVersion, relayed to the partner.
 */
public class FotaStage_00_GetRofsVersionRelay extends FotaStage_00_GetRofsVersion {
    public FotaStage_00_GetRofsVersionRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "00_GetRofsVersionRelay";
        relayToPartner(FotaStageEnum.TwsGetRofsVersion);
    }

    @Override
    protected void placeCmd(RacePacket packet) {
        // Uses the placeCmd overload that also takes TAG.
        placeCmd(packet, TAG);
    }

    @Override
    protected void passToMgr(byte[] data) {
        // Stores the reply bytes with setPartnerRofsVersion instead of the parent's handling.
        mOtaMgr.setPartnerRofsVersion(data);
    }
}
