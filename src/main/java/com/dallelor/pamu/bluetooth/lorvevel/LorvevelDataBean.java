package com.dallelor.pamu.bluetooth.lorvevel;

/**
 * 设备应答帧解析后的内容
 */
public class LorvevelDataBean {
    /** command id as hex text, most significant byte first, for example "8001" */
    public String cmdID;
    /** state byte, 0 for success */
    public int state;
    /** data after the state byte */
    public byte[] payload;
}
