package com.lorvevel.libfota1562;

/**
 * The id is also the setInputFile type of the role's image and the index of its counters; the
 * screens read it as the role of a progress report.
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
