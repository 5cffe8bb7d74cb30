/*
 * Forwards the recipients to the forSingle state query stage and adds only the relay TAG and a
 * relayToPartner call with FotaStageEnum.TwsQueryState, leaving command and reply handling to the
 * parent.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_QueryState;

/**
 * 00_QueryState, relayed to the partner.
 */
public class FotaStage_00_QueryStateRelay extends FotaStage_00_QueryState {
    public FotaStage_00_QueryStateRelay(Lorvevel1562FotaMgr otaMgr, byte[] recipients) {
        super(otaMgr, recipients);
        TAG = "00_QueryStateRelay";
        relayToPartner(FotaStageEnum.TwsQueryState);
    }
}
