/*
 * Builds a payload from a count of one followed by the first three bytes of a
 * RecipientWriteStateInfo, whose recipient is 0xFF and whose state is the given value, so the
 * command carries a single state entry.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libfota1562.stage.forTws.RecipientWriteStateInfo;

/**
 * Stores a FOTA state on the device, the one a later QueryState reads back.
 */
public class FotaStage_WriteState extends FotaStage {
    public FotaStage_WriteState(Lorvevel1562FotaMgr otaMgr, int fotaState) {
        super(otaMgr);
        TAG = "WriteState";
        mRaceId = RaceId.WRITE_STATE;
        mFotaStageIndex = FotaStageEnum.WriteState;
        RecipientWriteStateInfo info = new RecipientWriteStateInfo();
        info.Recipient = (byte) 0xFF;
        info.FotaState = fotaState;
        byte[] raw = info.toRaw();
        mPayload = new byte[]{1, raw[0], raw[1], raw[2]};
    }
}
