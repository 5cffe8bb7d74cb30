/*
 * Sends the device requests named in Information, from ANC model and gain to versions, battery,
 * key config and temperature. getCmd maps each id to a command ID, and the LorvevelManager base
 * builds and sends the packet. Replies come back through the inherited onReceiveData, and
 * handleCallBack passes only ANC model acknowledgements on to the HandleCallBackListener. A
 * GET_ANC_MODEL request also starts polling: it sets isGetANCModel, and each GET_ANC_MODEL reply
 * posts the runnable on the Handler 2000 ms later. The runnable sends the next request, and
 * polling continues until stopGetANCModel clears the flag and removes the pending post.
 */
package com.dallelor.pamu.bluetooth.lorvevel;

import android.os.Handler;

import androidx.annotation.IntDef;

import com.dallelor.pamu.utils.DigitalTrans;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @fileName   :com.dallelor.pamu.bluetooth.lorvevel.LorvevelDataMgr
 * @simpleDesc :  其他数据管理者 获取版本号 获取电量 ANC模式
 */

public class LorvevelDataMgr extends LorvevelManager {


    /**
     * Each acknowledgement ID is its request ID plus 0x8000, e.g. 0x0238 answers as 0x8238. The
     * ANC loop IDs repeat those in LorvevelANCMgr.
     */
    public final int GET_ANC_MODEL_CMD = 0x02B1; //获取ANC模式
    public final int SET_ANC_MODEL_CMD = 0x0231; //设置ANC模式

    public final int GET_ANC_GAIN_CMD = 0x02B2; //获取ANC增益
    public final int SET_ANC_GAIN_CMD = 0x0232; //设置ANC增益

    public final int WRITE_ANC_GAIN_CMD = 0x0233;
    public final int SET_FF_MUTE_CMD = 0x0234;
    public final int SET_FB_MUTE_CMD = 0x0235;

    public final int GET_ANC_LOOP_CMD = 0x02B6;
    public final int SET_ANC_LOOP_CMD = 0x0236;

    /**
     * Get IDs sit in 0x02Bx and set IDs in 0x023x, but their low digits don't pair up. The config
     * version, for example, is 0x02B3 to get and 0x0237 to set.
     */
    public final int GET_CONFIG_VER_CMD = 0x02B3;
    public final int SET_CONFIG_VER_CMD = 0x0237;

    public final int GET_FIRMWARE_VER_CMD = 0x02B4; //获取固件版本号
    public final int SET_FIRMWARE_VER_CMD = 0x0238; //设置固件版本号

    public final int GET_BATTERY_CMD = 0x02B5;      //获取电量
    public final int SET_KEY_CONFIG_CMD = 0x0230;

    public final int GET_KEY_CONFIG_CMD = 0x02B0;
    /**
     * The app version ID lies outside the 0x02xx range, yet its acknowledgement 0x8304 still
     * follows the plus 0x8000 rule.
     */
    public final int GET_APP_VER_CMD = 0x0304;

    public final int GET_TEMP_CMD = 0x02B7;

    public final int GET_ANC_MODEL_ACK_CMD = 0x82B1;
    public final int SET_ANC_MODEL_ACK_CMD = 0x8231;

    public final int GET_ANC_GAIN_ACK_CMD = 0x82B2;
    public final int SET_ANC_GAIN_ACK_CMD = 0x8232;

    public final int WRITE_ANC_GAIN_ACK_CMD = 0x8233;
    public final int SET_FF_MUTE_ACK_CMD = 0x8234;
    public final int SET_FB_MUTE_ACK_CMD = 0x8235;

    public final int GET_ANC_LOOP_ACK_CMD = 0x82B6;
    public final int SET_ANC_LOOP_ACK_CMD = 0x8236;

    public final int GET_CONFIG_VER_ACK_CMD = 0x82B3;
    public final int SET_CONFIG_VER_ACK_CMD = 0x8237;

    public final int GET_FIRMWARE_VER_ACK_CMD = 0x82B4;
    public final int SET_FIRMWARE_VER_ACK_CMD = 0x8238;

    public final int GET_BATTERY_ACK_CMD = 0x82B5;
    public final int SET_KEY_CONFIG_ACK_CMD = 0x8230;

    public final int GET_KEY_CONFIG_ACK_CMD = 0x82B0;
    public final int GET_APP_VER_ACK_CMD = 0x8304;

    public final int GET_TEMP_ACK_CMD = 0x82B7;

    /**
     * Both listeners are fixed at construction and not checked for null. A null send listener
     * throws inside createRequest's catch, and a null callback listener throws inside
     * onReceiveData's catch, so either failure is only printed.
     */
    private final SendListener listener;
    private final HandleCallBackListener callbackListener;

    public LorvevelDataMgr(SendListener listener, HandleCallBackListener callbackListener) {
        this.listener = listener;
        this.callbackListener = callbackListener;
    }

    /**
     * SOURCE retention makes this a lint check only; nothing stops other ints at runtime.
     */
    @IntDef({Information.GET_ANC_MODEL, Information.SET_ANC_MODEL,
            Information.GET_ANC_GAIN, Information.SET_ANC_GAIN,
            Information.WRITE_ANC_GAIN, Information.SET_FF_MUTE,
            Information.SET_FB_MUTE, Information.GET_ANC_LOOP,
            Information.SET_ANC_LOOP,
            Information.GET_CONFIG_VER, Information.SET_CONFIG_VER,
            Information.GET_FIRMWARE_VER, Information.SET_FIRMWARE_VER, Information.GET_BATTERY, Information.SET_KEY_CONFIG,
            Information.GET_KEY_CONFIG, Information.GET_APP_VER,
            Information.GET_TEMP,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Information {
        // Ids run from 1 to 18, and each one needs its own case in getCmd. An id added here
        // without a case goes out as command 0.
        int GET_ANC_MODEL = 1;
        int SET_ANC_MODEL = 2;
        int GET_ANC_GAIN = 3;
        int SET_ANC_GAIN = 4;
        int WRITE_ANC_GAIN = 5;
        int SET_FF_MUTE = 6;
        int SET_FB_MUTE = 7;
        int GET_ANC_LOOP = 8;
        int SET_ANC_LOOP = 9;
        int GET_CONFIG_VER = 10;
        int SET_CONFIG_VER = 11;
        int GET_FIRMWARE_VER = 12;
        int SET_FIRMWARE_VER = 13;
        int GET_BATTERY = 14;
        int SET_KEY_CONFIG = 15;
        int GET_KEY_CONFIG = 16;
        int GET_APP_VER = 17;
        int GET_TEMP = 18;
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(LorvevelPacket lorvevelPacket) {
        handleCallBack(lorvevelPacket);
    }

    /**
     * Failed acknowledgements reach the listener with their state, and a failed GET_ANC_MODEL
     * reply keeps the polling loop going, like a successful one.
     */
    @Override
    protected void receiveUnsuccessfulAcknowledgement(LorvevelPacket lorvevelPacket) {
        handleCallBack(lorvevelPacket);
    }

    @Override
    protected boolean sendLorvevelPacket(byte[] bytes) {
        // createRequest ignores this boolean, so a send that returns false is not reported to the
        // caller.
        return listener.sendLorvevelData(bytes);
    }

    public void sendLorvevelRequest(@Information int infoId) {
        sendLorvevelRequest(infoId, null);
    }

    /**
     * Every GET_ANC_MODEL request sets the polling flag, even a one-off from a caller, so the
     * first reply starts the 2000 ms loop. Only stopGetANCModel clears the flag, and the loop also
     * stalls if no reply arrives, because only a reply posts the next request.
     */
    public void sendLorvevelRequest(@Information int infoId, byte[] value) {
        int cmdID = getCmd(infoId);
        if (infoId == Information.GET_ANC_MODEL) isGetANCModel = true;
        // A null value sends the command with no payload; otherwise value becomes the payload.
        if (value == null) {
            LorvevelPacket lorvevelPacket = createPacket(cmdID);
            createRequest(lorvevelPacket);
        } else {
            LorvevelPacket lorvevelPacket = createPacket(cmdID, value);
            createRequest(lorvevelPacket);
        }
    }

    public interface HandleCallBackListener {

        void getANCModelLorvevel(byte[] value, int state);

        void setANCModelLorvevel(int state);
    }

    public interface SendListener {

        boolean sendLorvevelData(byte[] data);
    }

    /**
     * Returns 0 for an id outside Information; sendLorvevelRequest still builds and sends a packet
     * with command ID 0.
     */
    private int getCmd(int infoId) {
        int cmdID = 0;
        switch (infoId) {
            case Information.GET_ANC_MODEL:
                cmdID = GET_ANC_MODEL_CMD;
                break;
            case Information.SET_ANC_MODEL:
                cmdID = SET_ANC_MODEL_CMD;
                break;
            case Information.GET_ANC_GAIN:
                cmdID = GET_ANC_GAIN_CMD;
                break;
            case Information.SET_ANC_GAIN:
                cmdID = SET_ANC_GAIN_CMD;
                break;
            case Information.WRITE_ANC_GAIN:
                cmdID = WRITE_ANC_GAIN_CMD;
                break;
            case Information.SET_FF_MUTE:
                cmdID = SET_FF_MUTE_CMD;
                break;
            case Information.SET_FB_MUTE:
                cmdID = SET_FB_MUTE_CMD;
                break;
            case Information.GET_ANC_LOOP:
                cmdID = GET_ANC_LOOP_CMD;
                break;
            case Information.SET_ANC_LOOP:
                cmdID = SET_ANC_LOOP_CMD;
                break;
            case Information.GET_CONFIG_VER:
                cmdID = GET_CONFIG_VER_CMD;
                break;
            case Information.SET_CONFIG_VER:
                cmdID = SET_CONFIG_VER_CMD;
                break;
            case Information.GET_FIRMWARE_VER:
                cmdID = GET_FIRMWARE_VER_CMD;
                break;
            case Information.SET_FIRMWARE_VER:
                cmdID = SET_FIRMWARE_VER_CMD;
                break;
            case Information.GET_BATTERY:
                cmdID = GET_BATTERY_CMD;
                break;
            case Information.SET_KEY_CONFIG:
                cmdID = SET_KEY_CONFIG_CMD;
                break;
            case Information.GET_KEY_CONFIG:
                cmdID = GET_KEY_CONFIG_CMD;
                break;
            case Information.GET_APP_VER:
                cmdID = GET_APP_VER_CMD;
                break;
            case Information.GET_TEMP:
                cmdID = GET_TEMP_CMD;
                break;
        }
        return cmdID;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this manager. That
     * thread must have a Looper, and each poll runs on it.
     */
    private final Handler handler = new Handler();

    /**
     * ANC mode polling runs from a GET_ANC_MODEL request until stopGetANCModel.
     */
    private volatile boolean isGetANCModel = false;

    /**
     * Removes posts that are still waiting. If a GET_ANC_MODEL request is already in flight, its
     * acknowledgement no longer posts the runnable again.
     */
    public void stopGetANCModel() {
        isGetANCModel = false;
        handler.removeCallbacks(runnable);
    }

    /**
     * The runnable goes through sendLorvevelRequest rather than createRequest, so each poll sets
     * isGetANCModel again before it sends.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            sendLorvevelRequest(Information.GET_ANC_MODEL);
        }
    };

    /**
     * Converts the reply's command ID to an int and dispatches on it. The get reply passes the
     * payload and state, and the set reply passes only the state.
     */
    public void handleCallBack(LorvevelPacket lorvevelPacket) {
        LorvevelDataBean bean = lorvevelPacket.getBean();
        int cmdID = DigitalTrans.hexStringToAlgorism(bean.cmdID);
        // Only ANC model acknowledgements reach the listener, successful or not; every other
        // acknowledgement ID is dropped.
        switch (cmdID) {
            case SET_ANC_MODEL_ACK_CMD:
                callbackListener.setANCModelLorvevel(bean.state);
                break;
            case GET_ANC_MODEL_ACK_CMD:
                callbackListener.getANCModelLorvevel(bean.payload, bean.state);
                // The next poll runs 2000 ms after the last reply, so the interval is 2 s plus
                // the round trip; one chain however many GET_ANC_MODEL requests were sent.
                handler.removeCallbacks(runnable);
                if (isGetANCModel) handler.postDelayed(runnable, 2000);
                break;
        }

    }
}
