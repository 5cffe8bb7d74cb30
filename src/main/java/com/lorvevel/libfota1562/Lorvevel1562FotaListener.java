/*
 * Callbacks an app implements to follow a FOTA run; the shared Lorvevel1562FotaListenerMgr relays
 * events to registered implementations through these methods.
 */
package com.lorvevel.libfota1562;

import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;

/**
 * What Lorvevel1562FotaMgr reports while its stages run.
 */
public interface Lorvevel1562FotaListener {
    /**
     * Lorvevel1562FotaListenerMgr passes these counts through unchanged, so any check on them is
     * up to the listener.
     */
    void onProgressUpdated(String stageName, int completedStageCount, int totalStageCount,
                           int completedTaskCount, int totalTaskCount);

    /**
     * errorCode is a FotaErrorEnum ordinal, stage a FotaStageEnum ordinal.
     */
    void notifyError(int errorCode, int stage, String msg);

    void notifyStatus(String status);

    void notifyCompleted(String msg);

    void notifyInterrupted(String msg);

    /**
     * Single-device runs report through this and dual runs through the next, matching
     * FotaSingleInfo and FotaDualInfo.
     */
    void onSingleFotaInfoUpdated(FotaSingleInfo info);

    void onDualFotaInfoUpdated(FotaDualInfo info);

    void onAvailableDualActionUpdated(FotaDualActionEnum availableAction);

    void onAvailableSingleActionUpdated(FotaSingleActionEnum availableAction);

    /**
     * role tells which earbud, agent or partner, the version was read from.
     */
    void onFileSystemVersionReceived(AgentPartnerEnum role, String fileSystemVersion);

    void onFileSystemTypeReceived(boolean isMerge);

    void onBatteryStatusReceived(byte agentBatPer, int partnerBatPer);
}
