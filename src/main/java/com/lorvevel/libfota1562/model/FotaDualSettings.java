/*
 * Defaults: retry busy devices after 100 ms, keep four commands in flight, need 30 percent
 * battery, start FOTA.
 */
package com.lorvevel.libfota1562.model;

import com.lorvevel.libfota1562.constant.FotaDualActionEnum;

/**
 * Same settings as FotaSingleSettings, for both devices.
 */
public class FotaDualSettings {
    public int programInterval = 100;
    public int slidingWindow = 4;
    public int batteryThreshold = 30;
    public boolean enableActiveFota = true;
    public FotaDualActionEnum actionEnum = FotaDualActionEnum.StartFota;
}
