/*
 * Fans the events of the extended FOTA manager out to every listener in one shared, keyed map,
 * turning enums into the plain ints LorvevelFotaExListener1562 takes. Each notify method loops
 * over the current listeners, so one added or removed during a call may or may not receive that
 * event.
 */
package com.lorvevel.libfota1562;

import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaStageEnum;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each report of LorvevelFotaMgrEx1562 to every listener added. One instance is shared.
 */
public class LorvevelFotaExListenerMgr {
    private static final LorvevelFotaExListenerMgr gInstance = new LorvevelFotaExListenerMgr();

    /**
     * Concurrent, so listeners can change from another thread during a broadcast; adding again
     * under an existing id replaces the earlier listener.
     */
    private final ConcurrentHashMap<String, LorvevelFotaExListener1562> mListeners = new ConcurrentHashMap<>();

    public static LorvevelFotaExListenerMgr getInstance() {
        return gInstance;
    }

    public void addListener(String id, LorvevelFotaExListener1562 listener) {
        mListeners.put(id, listener);
    }

    public void removeListener(String id) {
        mListeners.remove(id);
    }

    public void clearAllListener() {
        mListeners.clear();
    }

    public void notifyProgressChanged(AgentPartnerEnum role, int progress) {
        for (LorvevelFotaExListener1562 listener : mListeners.values()) {
            // role.getId() gives 0 for the agent and 1 for the partner; progress is passed on
            // unchecked.
            listener.onProgressChanged(role.getId(), progress);
        }
    }

    public void notifyTransferCompleted() {
        for (LorvevelFotaExListener1562 listener : mListeners.values()) {
            listener.onTransferCompleted();
        }
    }

    public void notifyCompleted() {
        for (LorvevelFotaExListener1562 listener : mListeners.values()) {
            listener.onCompleted();
        }
    }

    public void notifyAppListenerRebooted() {
        for (LorvevelFotaExListener1562 listener : mListeners.values()) {
            listener.onDeviceRebooted();
        }
    }

    /**
     * An error outside any stage.
     */
    public void notifyError(FotaErrorEnum error) {
        // Sends stage 0 (None) together with the error's ordinal.
        notifyError(error.ordinal(), FotaStageEnum.None.ordinal());
    }

    /**
     * Arguments as the stage errors carry them; the listener gets the stage first.
     */
    public void notifyError(int errorCode, int stage) {
        for (LorvevelFotaExListener1562 listener : mListeners.values()) {
            // The order swaps here: notifyError takes the error then the stage, while onFailed
            // takes the stage then the error.
            listener.onFailed(stage, errorCode);
        }
    }

    public void notifyAgentIsRight(boolean isRight) {
        for (LorvevelFotaExListener1562 listener : mListeners.values()) {
            listener.onAgentChannelReceived(isRight);
        }
    }
}
