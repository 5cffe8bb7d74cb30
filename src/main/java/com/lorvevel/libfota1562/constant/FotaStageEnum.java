/*
 * Names each FOTA step so an error can say where it happened.
 */
package com.lorvevel.libfota1562.constant;

/**
 * Stage an error is reported from; the Tws entries are the stages relayed to the partner.
 */
public enum FotaStageEnum {
    /**
     * Ordinal 0: errors outside any stage, such as a dropped link.
     */
    None,
    GetAvaDst,
    /**
     * From here each agent stage has an even ordinal and its Tws twin the next odd one, e.g.
     * ReclaimNvkey 2, TwsReclaimNvkey 3; inserting an entry shifts every later code.
     */
    ReclaimNvkey, TwsReclaimNvkey,
    WriteNV, TwsWriteNV,
    QueryPartitionInfo, TwsQueryPartitionInfo,
    GetAudioChannel, TwsGetAudioChannel,
    GetVersion, TwsGetVersion,
    GetFwInfo, TwsGetFwInfo,
    GetRofsVersion, TwsGetRofsVersion,
    GetBattery, TwsGetBattery,
    QueryState, TwsQueryState,
    SuspendDsp, TwsSuspendDsp,
    ResumeDsp, TwsResumeDsp,
    FotaStart, TwsFotaStart,
    StartTransaction, TwsStartTransaction,
    GetEraseStatus, TwsGetEraseStatus,
    ComparePartition, TwsComparePartition,
    LockUnlock, TwsLockUnlock,
    EraseFlash, TwsEraseFlash,
    WriteFlash, TwsWriteFlash,
    CheckIntegrity, TwsCheckIntegrity,
    ComparePartitionFS, TwsComparePartitionFS,
    WriteState, TwsWriteState,
    Stop, TwsStop,
    Commit, TwsCommit,
    DetachReset, TwsDetachReset
}
