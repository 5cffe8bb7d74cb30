/*
 * Keeps the forSingle lock or unlock stage, passing isLock through unchanged, and marks it for
 * relay with FotaStageEnum.TwsLockUnlock under its own TAG.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_01_Lock_Unlock;

/**
 * 01_Lock_Unlock, relayed to the partner.
 */
public class FotaStage_01_Lock_UnlockRelay extends FotaStage_01_Lock_Unlock {
    public FotaStage_01_Lock_UnlockRelay(Lorvevel1562FotaMgr otaMgr, boolean isLock) {
        super(otaMgr, isLock);
        TAG = "01_Lock_UnlockRelay";
        relayToPartner(FotaStageEnum.TwsLockUnlock);
    }
}
