/*
 * Leaves the forSingle ResumeDsp stage unchanged except for the relay TAG and a relayToPartner
 * call with FotaStageEnum.TwsResumeDsp after construction.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_ResumeDsp;

/**
 * ResumeDsp, relayed to the partner.
 */
public class FotaStage_ResumeDspRelay extends FotaStage_ResumeDsp {
    public FotaStage_ResumeDspRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "ResumeDspRelay";
        relayToPartner(FotaStageEnum.TwsResumeDsp);
    }
}
