/*
 * Takes the same recipients as the forSingle version stage and passes them to it unchanged, then
 * renames TAG and calls relayToPartner with FotaStageEnum.TwsGetVersion; nothing is overridden.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_GetVersion;

/**
 * 00_GetVersion, relayed to the partner.
 */
public class FotaStage_00_GetVersionRelay extends FotaStage_00_GetVersion {
    public FotaStage_00_GetVersionRelay(Lorvevel1562FotaMgr otaMgr, byte[] recipients) {
        super(otaMgr, recipients);
        TAG = "00_GetVersionRelay";
        relayToPartner(FotaStageEnum.TwsGetVersion);
    }
}
