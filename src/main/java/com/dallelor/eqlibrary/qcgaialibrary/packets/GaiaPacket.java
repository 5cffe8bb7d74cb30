package com.dallelor.eqlibrary.qcgaialibrary.packets;

/**
 * A GAIA packet. Multi-byte fields are big-endian.
 * <ul>
 * <li>over BR/EDR: 0xFF, version, flags, payload length, vendor id (2), command id (2), payload and,
 * when bit 0 of the flags is set, a checksum byte: the XOR of all the bytes before it;</li>
 * <li>over BLE: vendor id (2), command id (2), payload.</li>
 * </ul>
 * An acknowledgement carries the command id of its request with bit 15 set, and its status in
 * payload[0] (0 for success).
 */
public class GaiaPacket {

    /** Transport values, as in the "Transport type" preference. */
    public static final int TRANSPORT_BLE = 0;
    public static final int TRANSPORT_BR_EDR = 1;

    public static final int ACKNOWLEDGMENT_MASK = 0x8000;
    public static final int COMMAND_EVENT_NOTIFICATION = 0x4003;

    private static final int SOF = 0xFF;
    private static final int VERSION = 0x01;
    private static final int FLAG_CHECKSUM = 0x01;
    private static final int BR_EDR_HEADER_LENGTH = 8;
    private static final int BLE_HEADER_LENGTH = 4;

    private final int mTransport;
    private final int mVendorId;
    private final int mCommandId;
    private final byte[] mPayload;

    /**
     * Builds a packet to send. A null payload is sent as an empty one.
     */
    public GaiaPacket(int transport, int vendorId, int commandId, byte[] payload) {
        mTransport = transport;
        mVendorId = vendorId;
        mCommandId = commandId;
        mPayload = payload == null ? new byte[0] : payload;
    }

    /**
     * Reads a received packet.
     *
     * @throws IllegalArgumentException when the bytes are not a whole packet of that transport.
     */
    public GaiaPacket(int transport, byte[] source) {
        mTransport = transport;
        int header = transport == TRANSPORT_BR_EDR ? BR_EDR_HEADER_LENGTH : BLE_HEADER_LENGTH;
        if (source == null || source.length < header) {
            throw new IllegalArgumentException("GAIA packet too short");
        }
        int offset = 0;
        int length = source.length - header;
        if (transport == TRANSPORT_BR_EDR) {
            if ((source[0] & 0xFF) != SOF) {
                throw new IllegalArgumentException("GAIA packet without start of frame");
            }
            length = source[3] & 0xFF;
            if (source.length < header + length) {
                throw new IllegalArgumentException("GAIA packet shorter than its length");
            }
            offset = 4;
        }
        mVendorId = ((source[offset] & 0xFF) << 8) | (source[offset + 1] & 0xFF);
        mCommandId = ((source[offset + 2] & 0xFF) << 8) | (source[offset + 3] & 0xFF);
        mPayload = new byte[length];
        System.arraycopy(source, header, mPayload, 0, length);
    }

    public int getVendorId() {
        return mVendorId;
    }

    /**
     * The command without the acknowledgement bit: a request and its acknowledgement give the same
     * value.
     */
    public int getCommand() {
        return mCommandId & ~ACKNOWLEDGMENT_MASK;
    }

    public boolean isAcknowledgement() {
        return (mCommandId & ACKNOWLEDGMENT_MASK) != 0;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    /**
     * The status of an acknowledgement, or -1 for another packet or an empty payload.
     */
    public int getStatus() {
        return isAcknowledgement() && mPayload.length > 0 ? mPayload[0] & 0xFF : -1;
    }

    /**
     * The event of an event notification, or -1 for another packet or an empty payload.
     */
    public int getEvent() {
        return getCommand() == COMMAND_EVENT_NOTIFICATION && mPayload.length > 0 ? mPayload[0] & 0xFF : -1;
    }

    /**
     * The bytes to send over the packet's transport, without checksum over BR/EDR.
     */
    public byte[] getBytes() {
        int header = mTransport == TRANSPORT_BR_EDR ? BR_EDR_HEADER_LENGTH : BLE_HEADER_LENGTH;
        byte[] bytes = new byte[header + mPayload.length];
        int offset = 0;
        if (mTransport == TRANSPORT_BR_EDR) {
            bytes[0] = (byte) SOF;
            bytes[1] = VERSION;
            bytes[2] = 0;
            bytes[3] = (byte) mPayload.length;
            offset = 4;
        }
        bytes[offset] = (byte) (mVendorId >> 8);
        bytes[offset + 1] = (byte) mVendorId;
        bytes[offset + 2] = (byte) (mCommandId >> 8);
        bytes[offset + 3] = (byte) mCommandId;
        System.arraycopy(mPayload, 0, bytes, header, mPayload.length);
        return bytes;
    }

    /**
     * The length of the BR/EDR packet that starts a buffer, checksum included, once its first four
     * bytes are there; 0 while they are not.
     */
    public static int getBrEdrPacketLength(byte[] buffer, int offset, int count) {
        if (count < 4) {
            return 0;
        }
        int checksum = (buffer[offset + 2] & FLAG_CHECKSUM) != 0 ? 1 : 0;
        return BR_EDR_HEADER_LENGTH + (buffer[offset + 3] & 0xFF) + checksum;
    }
}
