package com.lorvevel.libfota1562;

/**
 * What LorvevelFotaMgrEx1562 tells the app.
 */
public interface LorvevelFotaExListener1562 {
    /**
     * role is the AgentPartnerEnum id (0 agent, 1 partner), progress 0..100.
     */
    void onProgressChanged(int role, int progress);

    void onTransferCompleted();

    void onCompleted();

    void onDeviceRebooted();

    /**
     * stage is a FotaStageEnum ordinal, error a FotaErrorEnum ordinal (9: cancelled by the user).
     */
    void onFailed(int stage, int error);

    void onAgentChannelReceived(boolean isRightSide);
}
