/*
 * Named actions of the single update flow, plus UNKNOWN.
 */
package com.lorvevel.libfota1562.constant;

public enum FotaSingleActionEnum {
    StartFota,
    RestoreNewFileSystem,
    UpdateNvr,
    Commit,
    Reset,
    FotaComplete,
    UNKNOWN
}
