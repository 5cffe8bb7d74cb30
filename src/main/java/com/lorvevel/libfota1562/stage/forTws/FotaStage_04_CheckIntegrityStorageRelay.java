/*
 * Reuses the forSingle storage integrity check as it is, only setting a relay TAG and calling
 * relayToPartner with FotaStageEnum.TwsCheckIntegrity once the parent is constructed.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_04_CheckIntegrityStorage;

/**
 * 04_CheckIntegrityStorage, relayed to the partner.
 */
public class FotaStage_04_CheckIntegrityStorageRelay extends FotaStage_04_CheckIntegrityStorage {
    public FotaStage_04_CheckIntegrityStorageRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "04_CheckIntegrityStorageRelay";
        relayToPartner(FotaStageEnum.TwsCheckIntegrity);
    }
}
