/*
 * Gets and sets game mode and EQ on the device. sendLorvevelRequest maps an Information id to a
 * command ID in getCmd, and the LorvevelManager base builds the packet and hands its bytes to the
 * SendListener. Replies, successful or failed, come back through the inherited onReceiveData to
 * handleCallBack, which calls the listener method that matches the acknowledgement ID.
 */
package com.dallelor.pamu.bluetooth.lorvevel;

import androidx.annotation.IntDef;

import com.dallelor.pamu.utils.DigitalTrans;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @fileName   :com.dallelor.pamu.bluetooth.lorvevel.LorvevelOtherMgr
 * @simpleDesc :  其他模块管理器 包括 设置EQ 设置游戏模式 功能
 */

public class LorvevelOtherMgr extends LorvevelManager {

    /**
     * Get commands use 0x02Dx and set commands use 0x024x. Each acknowledgement adds 0x8000, so
     * SET_EQ_CMD 0x0247 answers as 0x8247.
     */
    public final int GET_EQ_CMD = 0x02D7;
    public final int SET_EQ_CMD = 0x0247;
    public final int GET_GAME_CMD = 0x02D2;
    public final int SET_GAME_CMD = 0x0242;

    public final int GET_EQ_ACK_CMD = 0x82D7;
    public final int SET_EQ_ACK_CMD = 0x8247;
    public final int GET_GAME_ACK_CMD = 0x82D2;
    public final int SET_GAME_ACK_CMD = 0x8242;

    private final SendListener listener;
    private final HandleCallBackListener callbackListener;

    public LorvevelOtherMgr(SendListener listener, HandleCallBackListener callbackListener) {
        this.listener = listener;
        this.callbackListener = callbackListener;
    }

    /**
     * SOURCE retention makes this a lint check only; at runtime any int reaches getCmd.
     */
    @IntDef({Information.GET_GAME, Information.SET_GAME,
            Information.GET_EQ, Information.SET_EQ,})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Information {
        int GET_GAME = 1;
        int SET_GAME = 2;
        int GET_EQ = 3;
        int SET_EQ = 4;
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(LorvevelPacket lorvevelPacket) {
        handleCallBack(lorvevelPacket);
    }

    /**
     * Failures are forwarded too, so each listener method must check state against
     * LorvevelManager.SUCCESS.
     */
    @Override
    protected void receiveUnsuccessfulAcknowledgement(LorvevelPacket lorvevelPacket) {
        handleCallBack(lorvevelPacket);
    }

    @Override
    protected boolean sendLorvevelPacket(byte[] bytes) {
        // createRequest ignores this boolean, so a failed send is not reported to the caller.
        return listener.sendLorvevelData(bytes);
    }

    public void sendLorvevelRequest(@Information int infoId) {
        sendLorvevelRequest(infoId, null);
    }

    /**
     * A non-null value becomes the packet payload, and null sends the command with no payload.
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

        void getGameLorvevel(byte[] value, int state);

        void setGameLorvevel(int state);

        void getEQLorvevel(byte[] value, int state);

        void setEQLorvevel(int state);
    }

    /**
     * Get replies pass the payload and state, and set replies pass only the state. An ID matching
     * no case produces no call.
     */
    public void handleCallBack(LorvevelPacket lorvevelPacket) {
        LorvevelDataBean bean = lorvevelPacket.getBean();
        int cmdID = DigitalTrans.hexStringToAlgorism(bean.cmdID);
        switch (cmdID) {
            case GET_EQ_ACK_CMD:
                callbackListener.getEQLorvevel(bean.payload, bean.state);
                break;
            case SET_EQ_ACK_CMD:
                callbackListener.setEQLorvevel(bean.state);
                break;
            case GET_GAME_ACK_CMD:
                callbackListener.getGameLorvevel(bean.payload, bean.state);
                break;
            case SET_GAME_ACK_CMD:
                callbackListener.setGameLorvevel(bean.state);
                break;
        }

    }

    public interface SendListener {
        boolean sendLorvevelData(byte[] bytes);
    }

    /**
     * The cases are not in Information order, but each id still maps to its own command. An
     * unknown id yields 0, which is still sent.
     */
    private int getCmd(int infoId) {
        int cmdID = 0;
        switch (infoId) {
            case Information.GET_GAME:
                cmdID = GET_GAME_CMD;
                break;
            case Information.SET_GAME:
                cmdID = SET_GAME_CMD;
                break;
            case Information.SET_EQ:
                cmdID = SET_EQ_CMD;
                break;
            case Information.GET_EQ:
                cmdID = GET_EQ_CMD;
                break;
        }
        return cmdID;
    }
}
