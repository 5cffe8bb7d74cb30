/*
 * Keeps the parent's payload and parsing, replaces the tag the parent set, and marks the stage for
 * relay to the partner under the TwsFotaStart index.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_FotaStart;

/**
 * 00_FotaStart, relayed to the partner.
 */
public class FotaStage_00_FotaStartRelay extends FotaStage_00_FotaStart {
    public FotaStage_00_FotaStartRelay(Lorvevel1562FotaMgr otaMgr, byte[] recipients) {
        super(otaMgr, recipients);
        TAG = "00_FotaStartRelay";
        relayToPartner(FotaStageEnum.TwsFotaStart);
    }
}
