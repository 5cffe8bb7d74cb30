/*
 * Builds a query that lists each requested partition, then stores the storage type, start address
 * and length of the first answered entry on the manager. The lock, erase, write and compare stages
 * read these values back through the manager's getters, so this stage has to complete before any
 * of them builds its commands.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libfota1562.stage.forTws.QueryPartitionInfo;

import java.io.ByteArrayOutputStream;

/**
 * Asks where the partitions are. The first one answered becomes the partition the flash stages
 * work on.
 */
public class FotaStage_00_QueryPartitionInfo extends FotaStage {
    public FotaStage_00_QueryPartitionInfo(Lorvevel1562FotaMgr otaMgr, QueryPartitionInfo[] partitionInfos) {
        super(otaMgr);
        TAG = "00_QueryPartitionInfo";
        mRaceId = RaceId.QUERY_PARTITION;
        mFotaStageIndex = FotaStageEnum.QueryPartitionInfo;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The payload is a count byte followed by two bytes per partition, so two partitions give
        // a five-byte payload; only the first two bytes of each toRaw result are written.
        os.write(partitionInfos.length);
        for (QueryPartitionInfo info : partitionInfos) {
            os.write(info.toRaw(), 0, 2);
        }
        mPayload = os.toByteArray();
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompleted(int raceId, byte[] frame, byte status, int packetLength) {
        if (status == 0) {
            // [count, (recipient, partition id, storage type, address (4), length (4))...]
            mOtaMgr.setFotaStorageType(frame[10]);
            mOtaMgr.setFotaPartitionStartAddress(readInt(frame, 11));
            mOtaMgr.setFotaPartitionLength(readInt(frame, 15));
        }
        return updatePacketStatus(status);
    }
}
