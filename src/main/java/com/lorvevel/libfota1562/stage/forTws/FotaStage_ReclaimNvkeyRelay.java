/*
 * Passes the short size to the forSingle ReclaimNvkey stage and then, like the other relay stages,
 * renames TAG and calls relayToPartner with FotaStageEnum.TwsReclaimNvkey.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_ReclaimNvkey;

/**
 * ReclaimNvkey, relayed to the partner.
 */
public class FotaStage_ReclaimNvkeyRelay extends FotaStage_ReclaimNvkey {
    public FotaStage_ReclaimNvkeyRelay(Lorvevel1562FotaMgr otaMgr, short size) {
        super(otaMgr, size);
        TAG = "ReclaimNvkeyRelay";
        relayToPartner(FotaStageEnum.TwsReclaimNvkey);
    }
}
