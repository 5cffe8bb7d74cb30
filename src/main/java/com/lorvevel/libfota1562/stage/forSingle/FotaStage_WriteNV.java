/*
 * Writes one NV value under the given key: genRacePackets places a RaceCmdWriteNv built from the
 * key and value passed at construction instead of a generic command built from a payload.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.cmd.RaceCmdWriteNv;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

public class FotaStage_WriteNV extends FotaStage {
    private final int mNvKey;
    private final byte[] mNvValue;

    public FotaStage_WriteNV(Lorvevel1562FotaMgr otaMgr, int nvKey, byte[] nvValue) {
        super(otaMgr);
        TAG = "WriteNV";
        mRaceId = RaceId.WRITE_NV;
        mFotaStageIndex = FotaStageEnum.WriteNV;
        mNvKey = nvKey;
        mNvValue = nvValue;
    }

    @Override
    public void genRacePackets() {
        placeCmd(new RaceCmdWriteNv(mNvKey, mNvValue));
    }
}
