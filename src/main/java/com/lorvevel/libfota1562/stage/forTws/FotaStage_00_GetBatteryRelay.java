/*
 * Extends the forSingle battery stage with nothing but a new TAG and a relayToPartner call
 * carrying FotaStageEnum.TwsGetBattery, made after the parent constructor has finished.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_GetBattery;

/**
 * 00_GetBattery, relayed to the partner.
 */
public class FotaStage_00_GetBatteryRelay extends FotaStage_00_GetBattery {
    public FotaStage_00_GetBatteryRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "00_GetBatteryRelay";
        relayToPartner(FotaStageEnum.TwsGetBattery);
    }
}
