/*
 * Passes the int fotaState to the forSingle WriteState stage and adds only the relay TAG and
 * relayToPartner with FotaStageEnum.TwsWriteState.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_WriteState;

/**
 * WriteState, relayed to the partner.
 */
public class FotaStage_WriteStateRelay extends FotaStage_WriteState {
    public FotaStage_WriteStateRelay(Lorvevel1562FotaMgr otaMgr, int fotaState) {
        super(otaMgr, fotaState);
        TAG = "WriteStateRelay";
        relayToPartner(FotaStageEnum.TwsWriteState);
    }
}
