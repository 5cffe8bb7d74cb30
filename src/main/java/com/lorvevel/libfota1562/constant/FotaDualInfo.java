package com.lorvevel.libfota1562.constant;

/**
 * What the query of both devices found. Audio channel 1 is left, 2 right.
 */
public class FotaDualInfo {
    public String agentFotaState;
    public String partnerFotaState;
    public String agentVersion;
    public String partnerVersion;
    public byte agentAudioChannelSetting;
    public byte partnerAudioChannelSetting;
    public String agentCompanyName;
    public String agentModelName;
    public String agentReleaseDate;
    public String partnerCompanyName;
    public String partnerModelName;
    public String partnerReleaseDate;
}
