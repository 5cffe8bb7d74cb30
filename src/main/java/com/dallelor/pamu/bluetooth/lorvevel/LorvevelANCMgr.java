/*
 * Sends ANC loop and touch tone get and set requests to the device and routes the replies to a
 * HandleCallBackListener. A request goes from sendLorvevelRequest through getCmd, which turns an
 * Information id into a command ID. The LorvevelManager base then builds the packet, and the bytes
 * leave through the SendListener. Replies enter through the inherited onReceiveData, and both
 * successful and failed ones reach handleCallBack, which picks the listener method by
 * acknowledgement ID.
 */
package com.dallelor.pamu.bluetooth.lorvevel;

import androidx.annotation.IntDef;

import com.dallelor.pamu.utils.DigitalTrans;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @fileName   :com.dallelor.pamu.bluetooth.lorvevel.LorvevelANCMgr
 * @simpleDesc :  ANC模式管理者 包括降噪模式 触控提示音
 */

public class LorvevelANCMgr extends LorvevelManager {

    /**
     * These are request IDs. Each acknowledgement below is its request ID plus 0x8000, so 0x02B6
     * answers as 0x82B6.
     */
    public final int GET_ANC_LOOP_CMD = 0x02B6;
    public final int SET_ANC_LOOP_CMD = 0x0236;
    public final int SET_TOUCH_TONE_CMD = 0x0246; //触控提示音
    public final int GET_TOUCH_TONE_CMD = 0x02D6;

    public final int GET_ANC_LOOP_ACK_CMD = 0x82B6;
    public final int SET_ANC_LOOP_ACK_CMD = 0x8236;
    public final int SET_TOUCH_TONE_ACK_CMD = 0x8246;
    public final int GET_TOUCH_TONE_ACK_CMD = 0x82D6;

    private final SendListener listener;
    private final HandleCallBackListener callbackListener;

    public LorvevelANCMgr(SendListener listener, HandleCallBackListener callbackListener) {
        this.listener = listener;
        this.callbackListener = callbackListener;
    }

    /**
     * With SOURCE retention this is only a lint check, so at runtime any int can still reach
     * getCmd.
     */
    @IntDef({Information.GET_ANC_LOOP, Information.SET_ANC_LOOP,
            Information.GET_TOUCH_TONE, Information.SET_TOUCH_TONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Information {
        int GET_ANC_LOOP = 1;
        int SET_ANC_LOOP = 2;
        int SET_TOUCH_TONE = 3;
        int GET_TOUCH_TONE = 4;
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(LorvevelPacket lorvevelPacket) {
        handleCallBack(lorvevelPacket);
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(LorvevelPacket lorvevelPacket) {
        // Failed replies are forwarded as well, so listener methods can get a non-zero state and
        // must check it against SUCCESS.
        handleCallBack(lorvevelPacket);
    }

    @Override
    protected boolean sendLorvevelPacket(byte[] bytes) {
        // The boolean from the SendListener is dropped by createRequest, so callers of
        // sendLorvevelRequest never learn whether the bytes went out.
        return listener.sendLorvevelData(bytes);
    }

    public void sendLorvevelRequest(@Information int infoId) {
        sendLorvevelRequest(infoId, null);
    }

    /**
     * A null value builds a packet with no payload; otherwise value becomes the packet payload.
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

        void getANCLoopLorvevel(byte[] value, int state);

        void setANCLoopLorvevel(int state);

        void setTouchToneLorvevel(int state);

        void getTouchToneLorvevel(byte[] value, int state);

    }

    /**
     * Get acknowledgements pass the payload and state, and set acknowledgements pass only the
     * state. An ID matching no case is ignored.
     */
    public void handleCallBack(LorvevelPacket lorvevelPacket) {
        LorvevelDataBean bean = lorvevelPacket.getBean();
        int cmdID = DigitalTrans.hexStringToAlgorism(bean.cmdID);
        switch (cmdID) {
            case GET_ANC_LOOP_ACK_CMD:
                callbackListener.getANCLoopLorvevel(bean.payload, bean.state);
                break;
            case SET_ANC_LOOP_ACK_CMD:
                callbackListener.setANCLoopLorvevel(bean.state);
                break;
            case SET_TOUCH_TONE_ACK_CMD:
                callbackListener.setTouchToneLorvevel(bean.state);
                break;
            case GET_TOUCH_TONE_ACK_CMD:
                callbackListener.getTouchToneLorvevel(bean.payload, bean.state);
                break;
        }
    }

    public interface SendListener {
        boolean sendLorvevelData(byte[] bytes);
    }

    /**
     * An unknown id returns 0, and sendLorvevelRequest still sends a packet with command ID 0.
     */
    private int getCmd(int infoId) {
        int cmdID = 0;
        switch (infoId) {
            case Information.GET_ANC_LOOP:
                cmdID = GET_ANC_LOOP_CMD;
                break;
            case Information.SET_ANC_LOOP:
                cmdID = SET_ANC_LOOP_CMD;
                break;
            case Information.SET_TOUCH_TONE:
                cmdID = SET_TOUCH_TONE_CMD;
                break;
            case Information.GET_TOUCH_TONE:
                cmdID = GET_TOUCH_TONE_CMD;
                break;
        }
        return cmdID;
    }
}
