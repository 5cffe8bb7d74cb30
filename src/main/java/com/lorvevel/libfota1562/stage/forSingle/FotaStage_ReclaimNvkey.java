/*
 * Sends a reclaim command whose payload is only the requested size, as the two bytes
 * Converter.shortToBytes gives; no parsing is overridden, so the base class handles the answer.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libfota1562.Converter;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * Makes room for an NV value of the given size.
 */
public class FotaStage_ReclaimNvkey extends FotaStage {
    public FotaStage_ReclaimNvkey(Lorvevel1562FotaMgr otaMgr, short size) {
        super(otaMgr);
        TAG = "ReclaimNvkey";
        mRaceId = RaceId.RECLAIM_NV;
        mFotaStageIndex = FotaStageEnum.ReclaimNvkey;
        mPayload = Converter.shortToBytes(size);
    }
}
