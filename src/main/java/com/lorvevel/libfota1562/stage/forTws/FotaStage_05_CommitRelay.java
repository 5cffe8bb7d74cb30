/*
 * Same commit stage as forSingle, with a relay TAG and relayToPartner called with
 * FotaStageEnum.TwsCommit; no method is overridden.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_05_Commit;

/**
 * 05_Commit, relayed to the partner.
 */
public class FotaStage_05_CommitRelay extends FotaStage_05_Commit {
    public FotaStage_05_CommitRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "05_CommitRelay";
        relayToPartner(FotaStageEnum.TwsCommit);
    }
}
