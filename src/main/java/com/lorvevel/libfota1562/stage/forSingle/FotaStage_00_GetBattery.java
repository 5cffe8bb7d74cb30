/*
 * Reads the battery level from the device's answer, compares it with batteryThreshold from the
 * manager's dual settings, and stores the result as the manager's flash-allowed flag.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * Flashing is allowed only with the battery at the threshold of the settings or above; below it
 * the stage fails with BATTERY_LOW.
 */
public class FotaStage_00_GetBattery extends FotaStage {
    public FotaStage_00_GetBattery(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "00_GetBattery";
        mRaceId = RaceId.GET_BATTERY;
        mFotaStageIndex = FotaStageEnum.GetBattery;
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompleted(int raceId, byte[] frame, byte status, int packetLength) {
        if (status == 0) {
            // The mask reads the byte unsigned, from 0 to 255; without it a byte above 127 would
            // turn negative and fail the comparison.
            int level = frame[7] & 0xFF;
            boolean isEnough = level >= mOtaMgr.getFotaDualSettings().batteryThreshold;
            // The flag is written on every successful answer, so a later passing check clears an
            // earlier refusal; level 30 against a threshold of 50 stores false and the error text
            // "00_GetBattery: battery 30%".
            mOtaMgr.setFlashOperationAllowed(isEnough);
            if (!isEnough) {
                setError(FotaErrorEnum.BATTERY_LOW, TAG + ": battery " + level + "%");
            }
        }
        return updatePacketStatus(status);
    }
}
