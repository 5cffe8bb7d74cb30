/*
 * Splits the role's image into WRITE_SIZE chunks and sends a write for each chunk whose 4 KB block
 * is still marked to-write. Each payload holds the storage type, the absolute flash address and
 * the data. Answers echo the address, and key uses it to find the matching command.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libfota1562.Converter;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * Writes the blocks still to be written, WRITE_SIZE bytes a command, each keyed by its address.
 */
public class FotaStage_12_WriteFlash extends FotaStage {
    public FotaStage_12_WriteFlash(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "12_WriteFlash";
        mRaceId = RaceId.WRITE_FLASH;
        mFotaStageIndex = FotaStageEnum.WriteFlash;
    }

    @Override
    public void genRacePackets() {
        int role = mTargetRoleId;
        byte[] bin = gFotaBin[role];
        int start = mOtaMgr.getFotaPartitionStartAddress();
        for (int offset = 0; offset < bin.length; offset += WRITE_SIZE) {
            // The block flag is looked up from the chunk's offset in the image, so every chunk in
            // a block that the compare stage found equal is skipped; an offset of 8192 with 4 KB
            // blocks tests block 2.
            if (gBlockToWrite[role][offset / BLOCK_SIZE]) {
                // [storage type, address (4), data]
                int length = Math.min(WRITE_SIZE, bin.length - offset);
                byte[] payload = new byte[5 + length];
                payload[0] = mOtaMgr.getFotaStorageType();
                System.arraycopy(Converter.intToByteArray(start + offset), 0, payload, 1, 4);
                System.arraycopy(bin, offset, payload, 5, length);
                placeCmd(newCmd(payload), key(start + offset));
            }
        }
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompleted(int raceId, byte[] frame, byte status, int packetLength) {
        // [storage type, address (4)]
        return updatePacketStatus(key(readInt(frame, 8)), status);
    }
}
