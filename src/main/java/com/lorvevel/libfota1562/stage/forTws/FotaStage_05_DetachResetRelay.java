/*
 * Inherits all of the forSingle detach-and-reset stage, and its constructor adds only a relay TAG
 * and relayToPartner with FotaStageEnum.TwsDetachReset.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_05_DetachReset;

/**
 * 05_DetachReset, relayed to the partner.
 */
public class FotaStage_05_DetachResetRelay extends FotaStage_05_DetachReset {
    public FotaStage_05_DetachResetRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "05_DetachResetRelay";
        relayToPartner(FotaStageEnum.TwsDetachReset);
    }
}
