package com.lorvevel.libfota1562.constant;

/**
 * What the query of one device found. Audio channel 1 is left, 2 right.
 */
public class FotaSingleInfo {
    public String agentFotaState;
    public String agentVersion;
    public byte agentAudioChannelSetting;
    public String agentCompanyName;
    public String agentModelName;
    public String agentReleaseDate;
}
