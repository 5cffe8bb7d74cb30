/*
 * Builds the forSingle StartTranscation stage, then gives it the relay TAG and calls
 * relayToPartner with FotaStageEnum.TwsStartTransaction; all other behaviour comes from the
 * parent.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_01_StartTranscation;

/**
 * 01_StartTranscation, relayed to the partner.
 */
public class FotaStage_01_StartTranscationRelay extends FotaStage_01_StartTranscation {
    public FotaStage_01_StartTranscationRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "01_StartTranscationRelay";
        relayToPartner(FotaStageEnum.TwsStartTransaction);
    }
}
