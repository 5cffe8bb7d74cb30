package com.lorvevel.libbase.constant;

/**
 * The id doubles as an index into the per-role counters of the FOTA stages.
 */
public enum AgentPartnerEnum {
    AGENT((byte) 0),
    PARTNER((byte) 1);

    private final byte mId;

    AgentPartnerEnum(byte id) {
        mId = id;
    }

    public byte getId() {
        return mId;
    }
}
