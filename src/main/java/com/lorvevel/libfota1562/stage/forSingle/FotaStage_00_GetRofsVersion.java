/*
 * Reads a 256-byte block from offset 0 of the region named by ROFS_ID, pulls a version string out
 * of the reply and hands it to the FOTA manager. genRacePackets builds one READ_ROFS command from
 * the three constants, and placeCmd queues it and records it under TAG.
 * parsePayloadAndCheckCompleted collects the version bytes, turns them into a byte array with
 * serialize and passes them on through passToMgr. The stage reports status 0 whatever the device
 * returned.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import android.util.Log;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.Converter;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

public class FotaStage_00_GetRofsVersion extends FotaStage {
    private final short ROFS_ID = (short) 0xFF00;
    private final int START_OFFSET = 0;
    private final int READ_LENGTH = 0x100;

    public FotaStage_00_GetRofsVersion(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "00_GetRofsVersion";
        mRaceId = RaceId.READ_ROFS;
        mRaceRespType = RaceId.TYPE_RESPONSE;
        mFotaStageIndex = FotaStageEnum.GetRofsVersion;
    }

    @Override
    public void genRacePackets() {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The payload is the 2-byte ID, the 4-byte offset and the 4-byte length, ten bytes in
            // all. If writing throws, the error is only logged and no packet is queued.
            os.write(Converter.shortToBytes(ROFS_ID));
            os.write(Converter.intToByteArray(START_OFFSET));
            os.write(Converter.intToByteArray(READ_LENGTH));
            os.close();
            byte[] payload = os.toByteArray();
            RacePacket packet = new RacePacket(RaceId.TYPE_CMD, RaceId.READ_ROFS);
            packet.setPayload(payload);
            placeCmd(packet);
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Log.e("Lorvevel-Exception", errors.toString());
        }
    }

    @Override
    protected void placeCmd(RacePacket packet) {
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG,packet);
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompleted(int raceId, byte[] byteArray, byte status, int packetLength) {
        Log.d(TAG, "resp status: " + status);

        LinkedList<Byte> versionByteList = new LinkedList<>();
        // A non-zero status skips parsing, so the manager receives a zero-length version.
        if (status == 0) {
            // version string runs until a 0x00 or 0xFF byte
            for(int i=7; i<byteArray.length ; i++){
                // Bytes are signed, so 0xFF reads as -1 and equals the int 0xFFFFFFFF. For
                // example, '1', '.', '2', 0x00 starting at index 7 give a three-byte version.
                if(byteArray[i]==0x00 || byteArray[i]==0xFFFFFFFF) break;
                versionByteList.add(byteArray[i]);
            }
        }
        mStatusCode=0;
        passToMgr(serialize(versionByteList.toArray()));

        return updatePacketStatus((byte)0x00);
    }
    protected void passToMgr(byte[] data){
        mOtaMgr.setAgentRofsVersion(data);
    }

    /**
     * Unboxes the Byte objects into a primitive array of the same length, so an empty list gives
     * an empty array.
     */
    protected byte[] serialize(Object[] objects) {
        byte[] bytes=null;
        try{
            bytes = new byte[objects.length];
            for(int i=0;i<objects.length;i++){
                bytes[i]=(byte)objects[i];
            }
        }catch (Exception e){
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Log.e("Lorvevel-Exception", errors.toString());
        }
        return bytes;
    }
}
