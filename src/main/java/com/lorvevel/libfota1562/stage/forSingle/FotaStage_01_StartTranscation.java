package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * Starts a new FOTA transaction: the device's FOTA state goes back to 0xFFFF.
 */
public class FotaStage_01_StartTranscation extends FotaStage {
    public FotaStage_01_StartTranscation(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "01_StartTranscation";
        mRaceId = RaceId.START_TRANSACTION;
        mFotaStageIndex = FotaStageEnum.StartTransaction;
    }
}
