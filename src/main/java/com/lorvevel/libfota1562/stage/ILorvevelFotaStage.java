package com.lorvevel.libfota1562.stage;

import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaStageEnum;

import java.util.LinkedList;

/**
 * One step of a FOTA flow as Lorvevel1562FotaMgr drives it: started, fed the device's answers
 * until it completes or fails, then asked which of the following stages it makes unneeded.
 */
public interface ILorvevelFotaStage {
    /**
     * Which group of later stages a completed stage drops.
     */
    enum SKIP_TYPE {
        None,
        All_stages,
        Compare_stages,
        Erase_stages,
        Program_stages,
        CompareErase_stages,
        Client_Erase_stages,
        Sinlge_StateUpdate_stages
    }

    void start();

    void stop();

    boolean isStopped();

    boolean isWaitingResp();

    boolean isExpectedResp(byte raceType, int raceId, byte[] packet);

    /**
     * Returns the answer's status byte, or -4 for an answer to no command still waiting.
     */
    byte handleResp(int raceId, byte[] packet, byte raceType);

    boolean isErrorOccurred();

    FotaStageEnum getFotaStageIndex();

    FotaErrorEnum getErrorCode();

    String getErrorMsg();

    int getCompletedTaskCount();

    int getTotalTaskCount();

    boolean isCompleted();

    SKIP_TYPE getSkipType();

    LinkedList<FotaStage> getStagesForSkip(SKIP_TYPE skipType);

    boolean isCmdQueueEmpty();

    byte getRespType();

    void prePollCmdQueue();

    boolean isRetryUpToLimit();
}
