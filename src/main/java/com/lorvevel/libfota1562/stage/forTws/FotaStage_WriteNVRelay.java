/*
 * Gives the forSingle WriteNV stage its NV key and value unchanged, then sets the relay TAG and
 * passes FotaStageEnum.TwsWriteNV to relayToPartner.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_WriteNV;

/**
 * WriteNV, relayed to the partner.
 */
public class FotaStage_WriteNVRelay extends FotaStage_WriteNV {
    public FotaStage_WriteNVRelay(Lorvevel1562FotaMgr otaMgr, int nvKey, byte[] nvValue) {
        super(otaMgr, nvKey, nvValue);
        TAG = "WriteNVRelay";
        relayToPartner(FotaStageEnum.TwsWriteNV);
    }
}
