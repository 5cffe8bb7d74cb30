package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;

/**
 * Reboots the device, which applies what a reset state (0x0222 / 0x0322) left for it; the link
 * drops as on a commit.
 */
public class FotaStage_05_DetachReset extends FotaStage_05_Commit {
    public FotaStage_05_DetachReset(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "05_DetachReset";
        mRaceId = RaceId.DETACH_RESET;
        mFotaStageIndex = FotaStageEnum.DetachReset;
    }
}
