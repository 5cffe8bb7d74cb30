/*
 * Asks the device for firmware information on behalf of the given recipients and hands the version
 * bytes from the reply to the FOTA manager. genRacePackets builds one FW_INFO command whose
 * payload is a recipient count followed by the recipient bytes, and placeCmd queues that command
 * and records it under TAG. parsePayloadAndCheckCompleted takes the length-prefixed field from the
 * reply, passes it on through passToMgr, and sets the stage status from the reply's status byte.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import android.util.Log;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.RaceId;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Get the device's FW info
 * */

public class FotaStage_00_GetFwInfo extends FotaStage {
    private byte[] mRecipients;

    public FotaStage_00_GetFwInfo(Lorvevel1562FotaMgr otaMgr,byte[] recipients) {
        super(otaMgr);
        TAG = "00_GetFwInfo";
        mRaceId = RaceId.FW_INFO;
        mRaceRespType = RaceId.TYPE_INDICATION;
        mRecipients =recipients;
    }

    @Override
    public void genRacePackets() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so a count of 256
        // recipients is written as 0.
        os.write(mRecipients.length);
        try {
            os.write(mRecipients);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] payload = os.toByteArray();
        RacePacket packet = new RacePacket(RaceId.TYPE_CMD, RaceId.FW_INFO);
        packet.setPayload(payload);
        placeCmd(packet);
    }

    @Override
    protected void placeCmd(RacePacket packet) {
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG,packet);
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompleted(int raceId, byte[] byteArray, byte status, int packetLength) {
        Log.d(TAG, "resp status: "+status);
        //[len(1), fw_version_number]
        int length = byteArray.length > 9 ? (byteArray[9] & 0xFF) : 0;
        // Byte 9 gives the field length and the data starts at byte 10. The length is capped to
        // the bytes actually present, so a 14-byte array that announces 8 yields min(8, 4) = 4 and
        // the copy never reads past the end. An array of ten bytes or fewer yields an empty field.
        length = Math.min(length, Math.max(byteArray.length - 10, 0));
        byte[] data=new byte[length];

        if (length > 0) System.arraycopy(byteArray,10,data,0,length);
        passToMgr(data);
        return updatePacketStatus(status);
    }

    /**
     * pass the FW info to Lorvevel1562FotaMgr
     * */
    protected void passToMgr(byte[] data){
        mOtaMgr.setAgentFwInfo(data);
    }
}
