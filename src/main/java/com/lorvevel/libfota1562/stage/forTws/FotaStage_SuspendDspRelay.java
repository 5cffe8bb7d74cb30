/*
 * Counterpart of the ResumeDsp relay: the forSingle SuspendDsp stage with a relay TAG and
 * relayToPartner called with FotaStageEnum.TwsSuspendDsp.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_SuspendDsp;

/**
 * SuspendDsp, relayed to the partner.
 */
public class FotaStage_SuspendDspRelay extends FotaStage_SuspendDsp {
    public FotaStage_SuspendDspRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "SuspendDspRelay";
        relayToPartner(FotaStageEnum.TwsSuspendDsp);
    }
}
