/*
 * Passes the recipients and the stop reason byte on to the forSingle stop stage, then sets the
 * relay TAG and calls relayToPartner with FotaStageEnum.TwsStop.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_06_Stop;

/**
 * 06_Stop, relayed to the partner.
 */
public class FotaStage_06_StopRelay extends FotaStage_06_Stop {
    public FotaStage_06_StopRelay(Lorvevel1562FotaMgr otaMgr, byte[] recipients, byte reason) {
        super(otaMgr, recipients, reason);
        TAG = "06_StopRelay";
        relayToPartner(FotaStageEnum.TwsStop);
    }
}
