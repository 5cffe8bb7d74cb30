/*
 * Builds a write-NV command packet, either from a prepared payload or by packing an NV key and its
 * data into one.
 */
package com.lorvevel.libfota1562.cmd;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.constant.RaceId;

public class RaceCmdWriteNv extends RacePacket {

    public RaceCmdWriteNv(byte[] raceData) {
        super(RaceId.TYPE_CMD, RaceId.WRITE_NV, raceData);
    }

    public RaceCmdWriteNv(int key, byte[] writeData) {
        super(RaceId.TYPE_CMD, RaceId.WRITE_NV, null);

        // payload: 16-bit NV key (little endian) followed by the data
        byte[] dataReq = new byte[writeData.length + 2];

        dataReq[0] = (byte) (key & 0xFF);
        // For example, key 0xF2A1 yields 0xA1 then 0xF2, and bits above the lowest 16 are dropped.
        dataReq[1] = (byte) ((key >> 8) & 0xFF);

        System.arraycopy(writeData, 0, dataReq, 2, writeData.length);
        setPayload(dataReq);
    }
}
