/*
 * Base class for the device managers. Subclasses supply the transport through sendLorvevelPacket
 * and reply handling through the two acknowledgement hooks. Callers feed each incoming frame to
 * onReceiveData, which picks a hook, and subclasses build and send packets with createPacket and
 * createRequest. Exceptions while parsing or sending are caught and printed, so failures never
 * reach callers.
 */
package com.dallelor.pamu.bluetooth.lorvevel;

import com.dallelor.pamu.utils.DigitalTrans;
import com.dallelor.pamu.utils.LogUtilsKt;

/**
 * @fileName   :com.dallelor.pamu.bluetooth.lorvevel.LorvevelManager
 * @simpleDesc :  发送者的模板类 解析数据的规则
 */

public abstract class LorvevelManager {

    public static final int SUCCESS = 0;

    /**
     * Null or empty data throws inside the try and is only printed, so no hook runs.
     */
    public void onReceiveData(byte[] data) {
        try {
            if (data[0] == 0x05) {
                //自定义格式的数据 按成功应答处理
                LorvevelPacket receivePacket = new LorvevelPacket(data, true);
                receiveSuccessfulAcknowledgement(receivePacket);
            } else {
                LorvevelPacket receivePacket = new LorvevelPacket(data);
                int state = receivePacket.getBean().state;
                LogUtilsKt.e("response", DigitalTrans.byte2hex(data) + ">>" + state);
                // Any non-zero state goes to the unsuccessful hook, so each subclass decides
                // whether failures reach its listener.
                if (state == SUCCESS) {
                    receiveSuccessfulAcknowledgement(receivePacket);
                } else {
                    receiveUnsuccessfulAcknowledgement(receivePacket);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void receiveSuccessfulAcknowledgement(LorvevelPacket lorvevelPacket);

    protected abstract void receiveUnsuccessfulAcknowledgement(LorvevelPacket lorvevelPacket);

    protected abstract boolean sendLorvevelPacket(byte[] packet);

    protected LorvevelPacket createPacket(int cmdID) {
        return new LorvevelPacket(cmdID);
    }

    protected LorvevelPacket createPacket(int cmdID, byte[] value) {
        return new LorvevelPacket(cmdID, value);
    }

    protected void createRequest(byte[] packet) {
        try {
            sendLorvevelPacket(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the packet bytes, logs them as hex and sends them. The send result is dropped, and an
     * exception from building or sending loses the request after printing it.
     */
    protected void createRequest(LorvevelPacket lorvevelPacket) {
        try {
            byte[] sendBytes = lorvevelPacket.buildBytes();
            LogUtilsKt.e("发送请求", DigitalTrans.bytesToHexString(sendBytes));
            sendLorvevelPacket(sendBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
