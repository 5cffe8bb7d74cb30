/*
 * Named actions of the dual update flow, plus UNKNOWN.
 */
package com.lorvevel.libfota1562.constant;

public enum FotaDualActionEnum {
    StartFota,
    RestoreNewFileSystem,
    UpdateNvr,
    TwsCommit,
    Reset,
    FotaComplete,
    UNKNOWN
}
