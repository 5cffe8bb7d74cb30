/*
 * Reads the whole file, keeps its SHA-256, asks the device for the SHA-256 of the same number of
 * bytes from the partition start, and compares the two hashes when the answer arrives.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.SHA256;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Checks the written file system partition against the whole file by SHA-256; a mismatch fails
 * with ERROR_SHA256.
 */
public class FotaStage_15_ComparePartitionFS extends FotaStage {
    private final File mFile;
    private byte[] mFileSha256;

    public FotaStage_15_ComparePartitionFS(Lorvevel1562FotaMgr otaMgr, File file) {
        super(otaMgr);
        TAG = "15_ComparePartitionFS";
        mRaceId = RaceId.FLASH_SHA256;
        mFotaStageIndex = FotaStageEnum.ComparePartitionFS;
        mFile = file;
    }

    @Override
    public void genRacePackets() {
        byte[] bin = new byte[0];
        try {
            bin = readAll(new FileInputStream(mFile));
        } catch (IOException e) {
            setError(FotaErrorEnum.FOTA_BIN_FILE_NOT_FOUND, TAG + ": " + e.getMessage());
        }
        mFileSha256 = SHA256.calculate(bin);
        placeCmd(newCmd(flashParam(mOtaMgr.getFotaPartitionStartAddress(), bin.length)));
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompleted(int raceId, byte[] frame, byte status, int packetLength) {
        // [storage type, address (4), SHA-256 (32)]
        if (status == 0 && !Arrays.equals(mFileSha256, Arrays.copyOfRange(frame, 12, 44))) {
            setError(FotaErrorEnum.ERROR_SHA256, TAG + ": partition differs from " + mFile.getName());
        }
        return updatePacketStatus(status);
    }
}
