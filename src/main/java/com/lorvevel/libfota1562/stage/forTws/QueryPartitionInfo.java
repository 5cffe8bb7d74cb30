package com.lorvevel.libfota1562.stage.forTws;

/**
 * One partition to ask about: recipient, then partition id (0 FOTA, 1 file system).
 */
public class QueryPartitionInfo {
    public byte Recipient;
    public byte PartitionId;

    public QueryPartitionInfo(byte recipient, byte partitionId) {
        Recipient = recipient;
        PartitionId = partitionId;
    }

    public byte[] toRaw() {
        return new byte[]{Recipient, PartitionId};
    }
}
