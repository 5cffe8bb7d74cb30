/*
 * Requests the firmware version and battery level from the device and passes the replies to a
 * HandleCallBackListener, using the LorvevelManager base to build, send and receive packets. Only
 * successful replies are handled. A GET_BATTERY request sets isGetBattery, and each battery reply
 * then schedules mRunnableBattery on the Handler 10000 ms later. That runnable sends the next
 * battery request, and polling continues until stopGetBattery clears the flag and removes the
 * post.
 */
package com.dallelor.pamu.bluetooth.lorvevel;

import android.os.Handler;

import androidx.annotation.IntDef;

import com.dallelor.pamu.utils.DigitalTrans;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @fileName   :com.dallelor.pamu.bluetooth.lorvevel.LorvevelInfoMgr
 * @simpleDesc :  固件信息管理者 获取固件版本号 获取电量
 */

public class LorvevelInfoMgr extends LorvevelManager {

    /**
     * 0x0304 is also GET_APP_VER_CMD in LorvevelDataMgr. Acknowledgement IDs add 0x8000, so 0x02B5
     * answers as 0x82B5.
     */
    public final int GET_FIRMWARE_VER_CMD = 0x0304; //获取固件版本号
    public final int GET_BATTERY_CMD = 0x02B5;      //获取电量

    public final int GET_FIRMWARE_VER_ACK_CMD = 0x8304; //获取固件版本号
    public final int GET_BATTERY_ACK_CMD = 0x82B5;      //获取电量

    private final SendListener listener;
    private final HandleCallBackListener callbackListener;

    public LorvevelInfoMgr(SendListener listener, HandleCallBackListener callbackListener) {
        this.listener = listener;
        this.callbackListener = callbackListener;
    }

    @IntDef({Information.GET_FIRMWARE_VER, Information.GET_BATTERY,})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Information {
        // The ids are 1 and 3; getCmd only needs them to be distinct.
        int GET_FIRMWARE_VER = 1;
        int GET_BATTERY = 3;
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(LorvevelPacket lorvevelPacket) {
        handleCallBack(lorvevelPacket);
    }

    /**
     * Failed replies are dropped here. A failed battery reply therefore posts no next poll, and
     * the loop halts while isGetBattery stays true; the next successful GET_BATTERY request
     * restarts it.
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
     * Any GET_BATTERY request turns on polling, even a one-off.
     */
    public void sendLorvevelRequest(@Information int infoId, byte[] value) {
        int cmdID = getCmd(infoId);
        if (infoId == Information.GET_BATTERY) isGetBattery = true;
        if (value == null) {
            LorvevelPacket lorvevelPacket = createPacket(cmdID);
            createRequest(lorvevelPacket);
        } else {
            LorvevelPacket lorvevelPacket = createPacket(cmdID, value);
            createRequest(lorvevelPacket);
        }
    }

    public interface HandleCallBackListener {

        void getFirmwareVerLorvevel(byte[] value, int state);

        void getBatteryLorvevel(byte[] value, int state);
    }

    public interface SendListener {

        boolean sendLorvevelData(byte[] data);
    }

    private int getCmd(int infoId) {
        int cmdID = 0;
        switch (infoId) {
            case Information.GET_FIRMWARE_VER:
                cmdID = GET_FIRMWARE_VER_CMD;
                break;
            case Information.GET_BATTERY:
                cmdID = GET_BATTERY_CMD;
                break;
        }
        return cmdID;
    }

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, and battery polls
     * run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Battery polling runs from a GET_BATTERY request until stopGetBattery.
     */
    private volatile boolean isGetBattery = false;

    /**
     * Cancels the pending post; a battery request already sent no longer reposts on its
     * acknowledgement.
     */
    public void stopGetBattery() {
        isGetBattery = false;
        handler.removeCallbacks(mRunnableBattery);
    }

    /**
     * The runnable builds the packet directly rather than through sendLorvevelRequest, so a poll
     * never sets isGetBattery again. Once stopGetBattery clears it, only a new GET_BATTERY request
     * restarts polling.
     */
    private final Runnable mRunnableBattery = new Runnable() {
        @Override
        public void run() {
            createRequest(createPacket(GET_BATTERY_CMD));
        }
    };

    /**
     * Listener methods here see only replies the base passed as successful. Their state is
     * SUCCESS, except for 0x05-format frames, whose state is not checked.
     */
    public void handleCallBack(LorvevelPacket lorvevelPacket) {
        LorvevelDataBean bean = lorvevelPacket.getBean();
        int cmdID = DigitalTrans.hexStringToAlgorism(bean.cmdID);
        switch (cmdID) {
            case GET_FIRMWARE_VER_ACK_CMD:
                callbackListener.getFirmwareVerLorvevel(bean.payload, bean.state);
                break;
            case GET_BATTERY_ACK_CMD:
                callbackListener.getBatteryLorvevel(bean.payload, bean.state);
                // The next battery poll runs 10000 ms after the last reply, one chain however many
                // GET_BATTERY requests were sent.
                handler.removeCallbacks(mRunnableBattery);
                if (isGetBattery) handler.postDelayed(mRunnableBattery, 10000);
                break;
        }
    }
}
