package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.util.Arrays;

/**
 * Ends FOTA mode on the recipients; reason 0 is a cancel (the transfer is dropped), 4 the end of a transfer.
 */
public class FotaStage_06_Stop extends FotaStage {
    public FotaStage_06_Stop(Lorvevel1562FotaMgr otaMgr, byte[] recipients, byte reason) {
        super(otaMgr);
        TAG = "06_Stop";
        mRaceId = RaceId.STOP;
        mFotaStageIndex = FotaStageEnum.Stop;
        byte[] list = recipientList(recipients);
        mPayload = Arrays.copyOf(list, list.length + 1);
        mPayload[list.length] = reason;
    }
}
