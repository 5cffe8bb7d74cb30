package com.lorvevel.libbase.RaceCommand.packet;

import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.TxScheduler;

/**
 * One RACE frame: 0x05, type (0x5A command, 0x5B response, 0x5D indication), length (2, little
 * endian, counting the id and the payload), id (2, little endian), payload. It is scheduled as a
 * High item under the key the FOTA manager releases when a stage completes.
 */
public class RacePacket implements TxScheduler.ITxScheduledData {
    private static final String LOCKER_KEY = "LorvevelFOTA";

    private final byte mType;
    private final int mRaceId;
    private byte[] mPayload;
    private String mQueryKey = LOCKER_KEY;
    private PacketStatusEnum mPacketStatus = PacketStatusEnum.NotSend;

    public RacePacket(byte type, int raceId) {
        this(type, raceId, null);
    }

    /**
     * A null payload is taken as empty.
     */
    public RacePacket(byte type, int raceId, byte[] payload) {
        mType = type;
        mRaceId = raceId;
        setPayload(payload);
    }

    public void setPayload(byte[] payload) {
        mPayload = payload == null ? new byte[0] : payload;
    }

    public byte[] getRaw() {
        int length = mPayload.length + 2;
        byte[] raw = new byte[length + 4];
        raw[0] = 0x05;
        raw[1] = mType;
        raw[2] = (byte) length;
        raw[3] = (byte) (length >> 8);
        raw[4] = (byte) mRaceId;
        raw[5] = (byte) (mRaceId >> 8);
        System.arraycopy(mPayload, 0, raw, 6, mPayload.length);
        return raw;
    }

    /**
     * Key of the command among the commands of its stage, such as a flash address.
     */
    public void setQueryKey(String queryKey) {
        mQueryKey = queryKey;
    }

    public PacketStatusEnum getPacketStatusEnum() {
        return mPacketStatus;
    }

    public void setPacketStatusEnum(PacketStatusEnum status) {
        mPacketStatus = status;
    }

    @Override
    public byte[] getData() {
        return getRaw();
    }

    @Override
    public String getLockerKey() {
        return LOCKER_KEY;
    }

    @Override
    public TxSchedulePriority getPriority() {
        return TxSchedulePriority.High;
    }
}
