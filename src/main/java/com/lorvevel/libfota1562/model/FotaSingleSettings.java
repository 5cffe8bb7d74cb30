package com.lorvevel.libfota1562.model;

import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;

/**
 * programInterval: ms before commands go again to a busy device; slidingWindow: commands in
 * flight at once; batteryThreshold: least battery percent for flashing.
 */
public class FotaSingleSettings {
    public int programInterval = 100;
    public int slidingWindow = 4;
    public int batteryThreshold = 30;
    public boolean enableActiveFota = true;
    public FotaSingleActionEnum actionEnum = FotaSingleActionEnum.StartFota;
}
