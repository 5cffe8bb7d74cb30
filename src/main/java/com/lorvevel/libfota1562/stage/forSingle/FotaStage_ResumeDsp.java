/*
 * Sends the resume command with no payload set here and no response parsing of its own, leaving
 * both to the base class; SuspendDsp sends the matching suspend.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * Resumes the audio DSP.
 */
public class FotaStage_ResumeDsp extends FotaStage {
    public FotaStage_ResumeDsp(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "ResumeDsp";
        mRaceId = RaceId.RESUME_DSP;
        mFotaStageIndex = FotaStageEnum.ResumeDsp;
    }
}
