/*
 * Sends the FOTA start command with the recipient list from recipientList as its payload; no
 * response parsing is overridden, so the base class handles the device's answer.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * Puts the recipients into FOTA mode.
 */
public class FotaStage_00_FotaStart extends FotaStage {
    public FotaStage_00_FotaStart(Lorvevel1562FotaMgr otaMgr, byte[] recipients) {
        super(otaMgr);
        TAG = "00_FotaStart";
        mRaceId = RaceId.FOTA_START;
        mFotaStageIndex = FotaStageEnum.FotaStart;
        mPayload = recipientList(recipients);
    }
}
