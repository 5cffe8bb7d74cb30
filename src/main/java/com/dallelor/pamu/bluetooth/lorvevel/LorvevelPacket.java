/*
 * Builds outgoing command frames and parses incoming ones for one device link. For sending,
 * construct with a command id and optional payload, then call buildBytes, which writes a 12-byte
 * header and appends the payload. For receiving, the byte-array constructors fill a
 * LorvevelDataBean with the command id, state byte and trailing payload. getBean then exposes what
 * was parsed.
 */
package com.dallelor.pamu.bluetooth.lorvevel;

import com.dallelor.pamu.utils.DigitalTrans;

class LorvevelPacket {
    private int magic = 0xEF;
    private int ver = 1;
    private int rev = 0;
    private int seq = 0xFF;
    private int cmdid;
    private LorvevelDataBean bean;
    private int length;
    private int checksum = 0x462;
    private byte[] payload;
    private int state;
    public LorvevelPacket(int id) {
        this.cmdid = id;
        this.payload = new byte[0];
    }

    /**
     * payload must not be null, because buildBytes reads its length and copies from it.
     */
    public LorvevelPacket(int id, byte[] payload) {
        cmdid = id;
        this.payload = payload;
    }

    public LorvevelPacket(byte[] data) {
        LorvevelDataBean bean = new LorvevelDataBean();
        try {
            // buildBytes stores the command id low byte first at index 4, so index 5 is passed
            // first to give high-then-low order. For example, cmdid 0x1234 arrives as 0x34 0x12
            // and is passed as {0x12, 0x34}.
            bean.cmdID = DigitalTrans.bytesToHexString(new byte[]{data[5], data[4]});

            bean.state = data[12];
            // Frames shorter than 13 bytes throw inside the try, either at data[12] or when the
            // array size goes negative. They are only logged, so bean stays null.
            byte[] part = new byte[data.length - 13];
            System.arraycopy(data, 13, part, 0, part.length);
            bean.payload = part;
            this.bean = bean;
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The boolean only selects this overload. The whole array is kept as payload, the state is
     * read from index 6, and cmdid stays 0.
     */
    public LorvevelPacket(byte[] payload, boolean b) {
        this.payload = payload;
        LorvevelDataBean bean = new LorvevelDataBean();
        bean.state = payload[6];
        this.bean = bean;
    }

    public byte[] buildBytes() {
        byte[] bytes = new byte[12];
        // The length field counts header plus payload. A 5-byte payload gives 17, which bytes 8 to
        // 11 store little-endian as 0x11, 0, 0, 0.
        length = bytes.length + payload.length;
        bytes[0] = (byte) magic;
        bytes[1] = (byte) ver;
        bytes[2] = (byte) rev;
        bytes[3] = (byte) seq;
        bytes[4] = (byte) (cmdid & 0xFF);
        bytes[5] = (byte) ((cmdid >> 8) & 0xFF);
        bytes[6] = (byte) 0x11;
        bytes[7] = (byte) 0x22;
        bytes[8] = (byte) (length & 0xFF);
        bytes[9] = (byte) ((length >> 8) & 0xFF);
        bytes[10] = (byte) ((length >> 16) & 0xFF);
        bytes[11] = (byte) ((length >> 24) & 0xFF);

        byte[] sendBytes = new byte[bytes.length+payload.length];
        System.arraycopy(bytes,0,sendBytes,0,bytes.length);
        if (payload.length>0) {
            System.arraycopy(payload,0,sendBytes,bytes.length,payload.length);
        }
        return sendBytes;
    }

    public LorvevelDataBean getBean() {
        return bean;
    }

    public void setBean(LorvevelDataBean bean) {
        this.bean = bean;
    }

    public byte[] getPayload() {
        return payload;
    }
}
