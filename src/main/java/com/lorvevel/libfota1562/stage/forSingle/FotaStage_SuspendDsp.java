/*
 * Sends the suspend command with no payload set here and leaves response handling to the base
 * class; ResumeDsp sends the matching resume.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * Suspends the audio DSP while flashing.
 */
public class FotaStage_SuspendDsp extends FotaStage {
    public FotaStage_SuspendDsp(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "SuspendDsp";
        mRaceId = RaceId.SUSPEND_DSP;
        mFotaStageIndex = FotaStageEnum.SuspendDsp;
    }
}
