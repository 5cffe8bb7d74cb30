/*
 * Gets and sets the device's key configuration, and converts between key function bytes and list
 * positions. Requests go from sendLorvevelRequest through getCmd to a packet sent by the
 * LorvevelManager base. Successful replies return through onReceiveData to handleCallBack, which
 * calls keyGetLorvevel with the payload or keySetLorvevel with the state. getFeature and
 * getPosition are inverse tables over the seven function bytes, with position 0 standing for
 * lorvevelANCMode.
 */
package com.dallelor.pamu.bluetooth.lorvevel;

import androidx.annotation.IntDef;

import com.dallelor.pamu.utils.DigitalTrans;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @fileName   :com.dallelor.pamu.bluetooth.lorvevel.LorvevelKeyMgr
 * @simpleDesc :  按键配置管理者 获取按键配置 设置按键配置信息
 */

public class LorvevelKeyMgr extends LorvevelManager {

    /**
     * These are the function bytes used by getFeature and getPosition. Each one used as a case
     * label in getPosition is below 0x80, so its signed and masked values are equal.
     */
    private final byte lorvevelANCMode = (byte) 0x94;
    private final byte lorvevelSIRI = (byte) 0x33;
    private final byte airohPreSing = (byte) 0x5B;
    private final byte lorvevelDownSing = (byte) 0x5A;
    private final byte lorvevelUpVol = (byte) 0x0A;
    private final byte lorvevelDownVol = (byte) 0x0B;
    private final byte lorvevelPlay = (byte) 0x53;

    /**
     * The acknowledgement IDs below are these request IDs plus 0x8000.
     */
    public final int SET_KEY_CONFIG_CMD = 0x0230;

    public final int GET_KEY_CONFIG_CMD = 0x02B0;

    public final int SET_KEY_CONFIG_ACK_CMD = 0x8230;

    public final int GET_KEY_CONFIG_ACK_CMD = 0x82B0;

    private final SendListener listener;
    private final HandleCallBackListener callbackListener;

    public LorvevelKeyMgr(SendListener listener, HandleCallBackListener callbackListener) {
        this.listener = listener;
        this.callbackListener = callbackListener;
    }

    @IntDef({Information.SET_KEY_CONFIG, Information.GET_KEY_CONFIG,})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Information {
        // These have the same numbers as LorvevelDataMgr.Information, but only this class's getCmd
        // reads them.
        int SET_KEY_CONFIG = 15;
        int GET_KEY_CONFIG = 16;
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(LorvevelPacket lorvevelPacket) {
        handleCallBack(lorvevelPacket);
    }

    /**
     * Failed replies are dropped, so the listener hears nothing when a key request fails.
     */
    @Override
    protected void receiveUnsuccessfulAcknowledgement(LorvevelPacket lorvevelPacket) {

    }

    @Override
    protected boolean sendLorvevelPacket(byte[] bytes) {
        return listener.sendLorvevelData(bytes);
    }

    public void sendLorvevelRequest(@Information int infoId) {
        sendLorvevelRequest(infoId, null);
    }

    /**
     * For a set request the bytes in value become the packet payload; a null value sends the
     * command alone.
     */
    public void sendLorvevelRequest(@Information int infoId, byte[] value) {
        int cmdID = getCmd(infoId);
        if (value == null) {
            LorvevelPacket lorvevelPacket = createPacket(cmdID);
            createRequest(lorvevelPacket);
        } else {
            LorvevelPacket lorvevelPacket = createPacket(cmdID, value);
            createRequest(lorvevelPacket);
        }
    }

    public interface HandleCallBackListener {

        void keyGetLorvevel(byte[] value, int state);

        void keySetLorvevel(int state);
    }

    public interface SendListener {

        boolean sendLorvevelData(byte[] data);
    }

    private int getCmd(int infoId) {
        int cmdID = 0;
        switch (infoId) {
            case Information.SET_KEY_CONFIG:
                cmdID = SET_KEY_CONFIG_CMD;
                break;
            case Information.GET_KEY_CONFIG:
                cmdID = GET_KEY_CONFIG_CMD;
                break;
        }
        return cmdID;
    }


    public void handleCallBack(LorvevelPacket lorvevelPacket) {
        LorvevelDataBean bean = lorvevelPacket.getBean();
        int cmdID = DigitalTrans.hexStringToAlgorism(bean.cmdID);
        switch (cmdID) {
            case SET_KEY_CONFIG_ACK_CMD:
                callbackListener.keySetLorvevel(bean.state);
                break;
            case GET_KEY_CONFIG_ACK_CMD:
                callbackListener.keyGetLorvevel(bean.payload, bean.state);
                break;
        }
    }

    /**
     * Maps a position to a function byte. Positions 1 to 6 pick their byte, and 0 or any other
     * number falls back to lorvevelANCMode; for example, getFeature(4) returns 0x0A.
     */
    public byte getFeature(int select) {
        byte feature = lorvevelANCMode;
        switch (select) {
            case 1:
                feature = lorvevelSIRI;
                break;
            case 2:
                feature = airohPreSing;
                break;
            case 3:
                feature = lorvevelDownSing;
                break;
            case 4:
                feature = lorvevelUpVol;
                break;
            case 5:
                feature = lorvevelDownVol;
                break;
            case 6:
                feature = lorvevelPlay;
                break;
        }
        return feature;
    }

    /**
     * The inverse of getFeature: 0x0A gives 4, and 0x94 or any byte not listed gives 0. So
     * getPosition(getFeature(n)) returns n for n from 0 to 6.
     */
    public int getPosition(byte value) {
        int select = 0;
        // The mask turns the signed byte into 0..255 so it matches the positive case codes; 0x94
        // becomes 148 instead of -108.
        switch (value & 0xFF) {
            // A new byte of 0x80 or more would need its masked value as the label. As a byte
            // constant it is negative and would never match.
            case lorvevelSIRI:
                select = 1;
                break;
            case airohPreSing:
                select = 2;
                break;
            case lorvevelDownSing:
                select = 3;
                break;
            case lorvevelUpVol:
                select = 4;
                break;
            case lorvevelDownVol:
                select = 5;
                break;
            case lorvevelPlay:
                select = 6;
                break;
        }
        return select;
    }

}
