package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * Locks or unlocks the flash of the partition last queried; erase and write need it unlocked.
 */
public class FotaStage_01_Lock_Unlock extends FotaStage {
    private final boolean mIsLock;

    public FotaStage_01_Lock_Unlock(Lorvevel1562FotaMgr otaMgr, boolean isLock) {
        super(otaMgr);
        TAG = "01_Lock_Unlock";
        mRaceId = RaceId.LOCK_UNLOCK;
        mFotaStageIndex = FotaStageEnum.LockUnlock;
        mIsLock = isLock;
    }

    @Override
    public void genRacePackets() {
        placeCmd(newCmd(new byte[]{mOtaMgr.getFotaStorageType(), (byte) (mIsLock ? 1 : 0)}));
    }
}
