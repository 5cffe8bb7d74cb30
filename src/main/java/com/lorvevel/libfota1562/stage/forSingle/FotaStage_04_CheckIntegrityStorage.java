package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * The device checks the image written to the partition; it answers an error status for an image
 * that is broken or not for it.
 */
public class FotaStage_04_CheckIntegrityStorage extends FotaStage {
    public FotaStage_04_CheckIntegrityStorage(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "04_CheckIntegrityStorage";
        mRaceId = RaceId.CHECK_INTEGRITY;
        mFotaStageIndex = FotaStageEnum.CheckIntegrity;
    }

    @Override
    public void genRacePackets() {
        placeCmd(newCmd(flashParam(mOtaMgr.getFotaPartitionStartAddress(), gFotaBin[mTargetRoleId].length)));
    }
}
