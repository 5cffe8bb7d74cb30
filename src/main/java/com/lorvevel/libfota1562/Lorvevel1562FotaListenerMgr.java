/*
 * Fans each FOTA event out to every listener in one shared map: a manager calls a notify method,
 * which loops over the current listeners and invokes the matching Lorvevel1562FotaListener
 * callback. Errors arrive as enums and leave as ordinals, with a message from FotaErrorMsg unless
 * the caller gives one. Listeners are kept by key, so the same listener object registered under
 * two keys gets every event twice.
 */
package com.lorvevel.libfota1562;

import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaErrorMsg;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.libfota1562.constant.FotaStageEnum;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each report of the FOTA managers to every listener added, keyed so that adding under the
 * same key replaces the earlier listener. One instance is shared.
 */
public class Lorvevel1562FotaListenerMgr {
    /**
     * Built eagerly when the class loads, so getInstance needs no locking and every caller shares
     * the same map.
     */
    private static final Lorvevel1562FotaListenerMgr gInstance = new Lorvevel1562FotaListenerMgr();

    /**
     * A concurrent map lets listeners be added or removed from another thread while an event is
     * delivered; it rejects null keys and values with NullPointerException.
     */
    private final ConcurrentHashMap<String, Lorvevel1562FotaListener> mListeners = new ConcurrentHashMap<>();

    public static Lorvevel1562FotaListenerMgr getInstance() {
        return gInstance;
    }

    public void addListener(String key, Lorvevel1562FotaListener listener) {
        mListeners.put(key, listener);
    }

    public void removeListener(String key) {
        mListeners.remove(key);
    }

    public void clear() {
        mListeners.clear();
    }

    public void notifyAppListenerError(FotaStageEnum stage, FotaErrorEnum error) {
        // The text comes from FotaErrorMsg; an entry with no text of its own there is reported by
        // its constant name.
        notifyAppListenerError(stage, error, FotaErrorMsg.findErrorMsg(error));
    }

    public void notifyAppListenerError(FotaStageEnum stage, FotaErrorEnum error, String msg) {
        // Iteration over the concurrent map is weakly consistent: a listener added or removed
        // mid-loop may or may not get this event, and no ConcurrentModificationException is
        // thrown.
        for (Lorvevel1562FotaListener listener : mListeners.values()) {
            // Listeners get ordinals, so reordering FotaErrorEnum or FotaStageEnum changes the
            // numbers apps see.
            listener.notifyError(error.ordinal(), stage.ordinal(), msg);
        }
    }

    /**
     * Stage None, ordinal 0, because the link can drop outside any stage.
     */
    public void notifyAppListenerUnexpectedlyDisconnected() {
        notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.ABNORMALLY_DISCONNECTED);
    }

    public void notifyAppListenerStatus(String status) {
        for (Lorvevel1562FotaListener listener : mListeners.values()) {
            listener.notifyStatus(status);
        }
    }

    public void notifyAppListenerCompleted(String msg) {
        for (Lorvevel1562FotaListener listener : mListeners.values()) {
            listener.notifyCompleted(msg);
        }
    }

    public void notifyAppListenerInterrupted(String msg) {
        for (Lorvevel1562FotaListener listener : mListeners.values()) {
            listener.notifyInterrupted(msg);
        }
    }

    public void onProgressUpdated(String stageName, int completedStageCount, int totalStageCount,
                                  int completedTaskCount, int totalTaskCount) {
        for (Lorvevel1562FotaListener listener : mListeners.values()) {
            listener.onProgressUpdated(stageName, completedStageCount, totalStageCount, completedTaskCount, totalTaskCount);
        }
    }

    public void notifySingleAction(FotaSingleActionEnum action) {
        for (Lorvevel1562FotaListener listener : mListeners.values()) {
            listener.onAvailableSingleActionUpdated(action);
        }
    }

    public void notifyDualAction(FotaDualActionEnum action) {
        for (Lorvevel1562FotaListener listener : mListeners.values()) {
            listener.onAvailableDualActionUpdated(action);
        }
    }

    public void onSingleFotaInfoUpdated(FotaSingleInfo info) {
        for (Lorvevel1562FotaListener listener : mListeners.values()) {
            listener.onSingleFotaInfoUpdated(info);
        }
    }

    public void onDualFotaInfoUpdated(FotaDualInfo info) {
        for (Lorvevel1562FotaListener listener : mListeners.values()) {
            listener.onDualFotaInfoUpdated(info);
        }
    }

    public void onFileSystemVersionReceived(AgentPartnerEnum role, String version) {
        for (Lorvevel1562FotaListener listener : mListeners.values()) {
            listener.onFileSystemVersionReceived(role, version);
        }
    }

    public void onFileSystemTypeReceived(boolean isMerge) {
        for (Lorvevel1562FotaListener listener : mListeners.values()) {
            listener.onFileSystemTypeReceived(isMerge);
        }
    }
}
