/*
 * Drives firmware-over-the-air updates of one device or a TWS pair by extending the base manager
 * with state-based action selection, file path bookkeeping and progress scaling. start() records
 * the link and settings, renews the stage queue, marks the manager busy and queries the device
 * state. The overridden state handlers then choose an action, and notifySingleAction or
 * notifyDualAction starts the transfer on the main looper after a delay of one second. Stage
 * progress is mapped to a 0–99 percentage through getStartPortion and forwarded to a shared
 * listener manager. The internal listener registered in the constructors clears paths and action
 * state once a FotaComplete action is reported completed.
 */
package com.lorvevel.libfota1562;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaErrorMsg;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libfota1562.stage.ILorvevelFotaStage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_01_StartTranscation;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_04_CheckIntegrityStorage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_11_EraseFlashPartition;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_12_WriteFlash;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_15_ComparePartitionFS;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_01_StartTranscationRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_04_CheckIntegrityStorageRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_21_EraseFlashPartitionRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_22_WriteFlashRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_25_ComparePartitionFSRelay;

public class LorvevelFotaMgrEx1562 extends Lorvevel1562FotaMgr {
    /**
     * Serves both as the log tag and as the key under which the constructors add the internal
     * listener, so destroy removes exactly that listener.
     */
    private static final String TAG = "AirohaFotaMgrEx1562";

    /**
     * Registers the internal listener right away, so base-class callbacks reach it before start is
     * called; the private context copy is the one notifySingleAction and notifyDualAction use for
     * their main-looper Handler.
     */
    public LorvevelFotaMgrEx1562(Context context) {
        super(context);
        this.context = context;
        Log.d(TAG, "LorvevelFotaMgrEx constructor");
        addListener(TAG, mLorvevel1562FotaListener);
    }

    /**
     * The link stored here is replaced by the one passed to start, which also derives the address
     * from it.
     */
    public LorvevelFotaMgrEx1562(Context context, String bdaddr, LinkParam linkParam) {
        super(bdaddr, context);
        this.context = context;
        mLinkParam = linkParam;
        addListener(TAG, mLorvevel1562FotaListener);
    }

    /**
     * Obtained through getInstance, so listeners added here are held by the shared manager rather
     * than by this object; close clears all of them.
     */
    private LorvevelFotaExListenerMgr gLorvevelFotaExListenerMgr =
            LorvevelFotaExListenerMgr.getInstance();

    private LinkParam mLinkParam;

    /**
     * In single-device mode this is the only binary path; a null value together with a
     * RestoreNewFileSystem action selects the file-system-only branch.
     */
    private String mRightFilePath;
    private String mLeftFilePath;
    private String mFileSystemPath;
    /**
     * Filled from onDualFotaInfoUpdated and false until then; it decides which of the two paths
     * goes first to startDualFota.
     */
    private boolean mIsAgentRightSide;

    /**
     * UNKNOWN means idle, and FotaComplete means waiting for notifyCompleted to clear the state;
     * the other values gate whether progress is forwarded.
     */
    private FotaDualActionEnum mActingDualAction = FotaDualActionEnum.UNKNOWN;
    private FotaSingleActionEnum mActingSingleAction = FotaSingleActionEnum.UNKNOWN;

    public void start(LinkParam linkParam, int batteryThreshold, boolean useCompletionV2,
                      boolean isTws, boolean isFileSystem) {
        // Default transfer MTU is 2 * 1024 = 2048.
        start(linkParam, batteryThreshold, useCompletionV2, isTws, isFileSystem, 2 * 1024);
    }

    void start(LinkParam linkParam, int batteryThreshold, boolean useCompletionV2,
               boolean isTws, boolean isFileSystem, int transferMTU) {
        Log.e("LorvevelFotaMgrEx1562 187", "start()");
        mLinkParam = linkParam;
        mBdAddr = mLinkParam.getLinkAddress();
        mIsTws = isTws;

        setBackgroundMode(useCompletionV2);

        // Both settings objects get the threshold; mIsTws decides which one is later passed to
        // startSingleFota or startDualFota.
        mFotaDualSettings.batteryThreshold = batteryThreshold;
        mFotaSingleSettings.batteryThreshold = batteryThreshold;

        // Cleared before the query so that an action left from an earlier run cannot make the
        // 0xFFFF handlers finish as a Reset or skip the idle check.
        mActingDualAction = FotaDualActionEnum.UNKNOWN;
        mActingSingleAction = FotaSingleActionEnum.UNKNOWN;

        renewStageQueue();

        // Must be set before queryAfterConnected: the 0xFFFF state handlers start FOTA only while
        // busy or during an action.
        mIsBusy = true;

        queryAfterConnected();
    }

    public void startCommitProcess(int batteryThreshold) {
        Log.d(TAG, "startCommitProcess: batteryThrd= " + batteryThreshold);
        Log.d(TAG, "mAgentFotaState: " + mAgentFotaState);

        // In state 0x0311 (dual) or 0x0211 (single) a commit runs, otherwise a reset. The binary
        // paths are cleared so that a later RestoreNewFileSystem takes the file-system-only branch.
        if (mIsTws) {
            if (mAgentFotaState == 0x0311) {
                mRightFilePath = null;
                mLeftFilePath = null;
                mActingDualAction = FotaDualActionEnum.TwsCommit;
                startTwsCommit(batteryThreshold);
            } else {
                mActingDualAction = FotaDualActionEnum.Reset;
                startTwsReset(batteryThreshold);
            }
        } else {
            if (mAgentFotaState == 0x0211) {
                mRightFilePath = null;
                mLeftFilePath = null;
                mActingSingleAction = FotaSingleActionEnum.Commit;
                startSingleCommit(batteryThreshold);
            } else {
                mActingSingleAction = FotaSingleActionEnum.Reset;
                startSingleReset(batteryThreshold);
            }
        }
        // Listeners are told of completion as soon as the commit or reset has been started, not
        // when the device finishes it.
        gLorvevelFotaExListenerMgr.notifyCompleted();
        mProgressRoleIndex = AgentPartnerEnum.AGENT;
    }

    /**
     * Same branching as the overload above, but it calls the base commit and reset methods without
     * a battery threshold.
     */
    public void startCommitProcess() {
        Log.d(TAG, "startCommitProcess()");
        Log.d(TAG, "mAgentFotaState: " + mAgentFotaState);
        Log.d(TAG, "mIsTws: " + mIsTws);

        if (mIsTws) {
            if (mAgentFotaState == 0x0311) {
                mRightFilePath = null;
                mLeftFilePath = null;
                mActingDualAction = FotaDualActionEnum.TwsCommit;
                startTwsCommit();
            } else {
                mActingDualAction = FotaDualActionEnum.Reset;
                startTwsReset();
            }
        } else {
            if (mAgentFotaState == 0x0211) {
                mRightFilePath = null;
                mLeftFilePath = null;
                mActingSingleAction = FotaSingleActionEnum.Commit;
                startSingleCommit();
            } else {
                mActingSingleAction = FotaSingleActionEnum.Reset;
                startSingleReset();
            }
        }
        gLorvevelFotaExListenerMgr.notifyCompleted();
        mProgressRoleIndex = AgentPartnerEnum.AGENT;
    }

    /**
     * Single-device form: the binary goes into the right slot and the left slot is cleared, so a
     * path left from a dual setup is never sent.
     */
    public void setFilePath(String binFilePath, String fileSystemPath) {
        Log.d(TAG, "setFilePath");
        Log.d(TAG, "binFilePath = " + binFilePath);
        Log.d(TAG, "fileSystemPath = " + fileSystemPath);
        mRightFilePath = binFilePath;
        mLeftFilePath = null;
        mFileSystemPath = fileSystemPath;
    }

    /**
     * The left and right paths are paired with agent and partner only later, in notifyDualAction,
     * based on mIsAgentRightSide.
     */
    public void setFilePath(String rightFilePath, String leftFilePath, String fileSystemPath) {
        Log.d(TAG, "setFilePath");
        Log.d(TAG, "rightFilePath = " + rightFilePath);
        Log.d(TAG, "leftFilePath = " + leftFilePath);
        Log.d(TAG, "fileSystemPath = " + fileSystemPath);
        mRightFilePath = rightFilePath;
        mLeftFilePath = leftFilePath;
        mFileSystemPath = fileSystemPath;
    }

    public void setBdAddress(String address) {
        mBdAddr = address;
    }

    public void setLinkParam(LinkParam param) {
        mLinkParam = param;
    }

    @Override
    public LinkParam getLinkParam() {
        return mLinkParam;
    }

    public void addLorvevelFotaListener(String id, LorvevelFotaExListener1562 listener) {
        gLorvevelFotaExListenerMgr.addListener(id, listener);
    }

    public void removeLorvevelFotaListener(String id) {
        gLorvevelFotaExListenerMgr.removeListener(id);
    }

    @Override
    public void destroy() {
        Log.e(TAG, "destroy()");
        removeListener(TAG);
    }

    /**
     * The code is used as an ordinal index into FotaErrorEnum; codes at or above the number of
     * constants give "Unknown Error".
     */
    @Override
    public String findErrorMsg(int code) {
        String msg = "Unknown Error";
        FotaErrorEnum[] msgArray = FotaErrorEnum.values();
        if (code < msgArray.length) {
            msg = FotaErrorMsg.findErrorMsg(msgArray[code]);
        }
        return msg;
    }

    /**
     * The cancel request goes out at once; the flags and paths are cleared, and USER_CANCELLED is
     * reported, only one second later on the main looper.
     */
    public void cancel() {
        Log.d(TAG, "Cancel()");
        if (mIsTws) {
            cancelDualFota();
        } else {
            cancelSingleFota();
        }

        Handler handler = new Handler(mCtx.getMainLooper());
        Runnable r = new Runnable() {
            public void run() {
                mIsBusy = false;
                mLeftFilePath = null;
                mRightFilePath = null;
                mFileSystemPath = null;

                gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.USER_CANCELLED);
            }
        };
        handler.postDelayed(r, 1000);
    }

    /**
     * Converts a stage's command counts to an overall percentage. Example: 10 erase and 90 write
     * commands give an erase share of 10. In the write stage, with 45 of 90 done, the result is 10
     * + 45/90 × 89 = 54. With a file system image as well, that becomes 27, and a file-system-only
     * transfer adds 50.
     */
    @Override
    protected void notifyAppListenerProgress(AgentPartnerEnum effectedRole,
                                             ILorvevelFotaStage stage, int completedCmd, int totalCmd) {

        byte nRoleIndex = effectedRole.getId();
        int fotaProgress = 0;
        int percentage;

        StartPortion portion = getStartPortion(nRoleIndex, stage);


        // Stages for which getStartPortion has no portion report no progress at all.
        if (-1 == portion.Start) // stage without a progress portion
        {
            return;
        } else if ((stage instanceof FotaStage_11_EraseFlashPartition)
                || (stage instanceof FotaStage_21_EraseFlashPartitionRelay)) {
            // Commands counted in the global total but not in this pass's totalCmd are treated as
            // already done, so the percentage keeps growing across repeated passes of the stage.
            percentage = completedCmd + (FotaStage.gRealEraseCmdCount[nRoleIndex] - totalCmd);
            fotaProgress = (int) (portion.Start + ((float) percentage / FotaStage.gRealEraseCmdCount[nRoleIndex]) * portion.TotalProgress);
        } else if ((stage instanceof FotaStage_12_WriteFlash)
                || (stage instanceof FotaStage_22_WriteFlashRelay)) {
            percentage = completedCmd + (FotaStage.gTotalWriteCmdCount[nRoleIndex] - totalCmd);
            fotaProgress = (int) (portion.Start + ((float) percentage / FotaStage.gTotalWriteCmdCount[nRoleIndex]) * portion.TotalProgress);
        } else {
            percentage = completedCmd;
            fotaProgress = (int) (portion.Start + ((float) percentage / totalCmd) * portion.TotalProgress);
        }

        // With a file system image, the binary phase is squeezed into 0–49; the file-system-only
        // phase (right path null) uses 50–99.
        if (mFileSystemPath != null) {
            fotaProgress /= 2;
            if ((null == mRightFilePath) && (mFileSystemPath != null)) {
                fotaProgress += 50;
            }
        }

        Log.d(TAG, "role:" + effectedRole + ", convertedProgress: " + fotaProgress);

        // Progress is dropped while the action is UNKNOWN or FotaComplete, so nothing is reported
        // between runs or while waiting for completion.
        if (mActingDualAction == FotaDualActionEnum.StartFota
                || mActingDualAction == FotaDualActionEnum.RestoreNewFileSystem
                || mActingDualAction == FotaDualActionEnum.TwsCommit
                || mActingDualAction == FotaDualActionEnum.Reset
                || mActingSingleAction == FotaSingleActionEnum.StartFota
                || mActingSingleAction == FotaSingleActionEnum.RestoreNewFileSystem
                || mActingSingleAction == FotaSingleActionEnum.Commit
                || mActingSingleAction == FotaSingleActionEnum.Reset) {
            gLorvevelFotaExListenerMgr.notifyProgressChanged(effectedRole, fotaProgress);
        }
    }

    /**
     * Splits 0–99 between erase and write in proportion to their command counts. The erase share
     * is computed only when there is more than one erase command; otherwise it is 0 and write
     * spans all of 0–99. Integrity and compare stages take the last point (start 99, span 1), and
     * any other stage gets start -1.
     */
    StartPortion getStartPortion(int effectedRole, ILorvevelFotaStage stage) {
        int eraseProgress = 0;
        if (FotaStage.gRealEraseCmdCount[effectedRole] > 1) {
            // share of erase commands in all erase and write commands
            eraseProgress = (int) (((float) FotaStage.gRealEraseCmdCount[effectedRole] /
                    ((float) FotaStage.gRealEraseCmdCount[effectedRole]
                            + (float) FotaStage.gTotalWriteCmdCount[effectedRole])) * 100.0f);
        }
        // An erase stage with one erase command or none falls through to start -1 and so reports
        // no progress.
        if ((stage instanceof FotaStage_11_EraseFlashPartition)
                && (FotaStage.gRealEraseCmdCount[effectedRole] > 1)) {
            return new StartPortion(0, eraseProgress);
        } else if ((stage instanceof FotaStage_12_WriteFlash)) {
            return new StartPortion(eraseProgress, 99 - eraseProgress);
        } else if ((stage instanceof FotaStage_21_EraseFlashPartitionRelay)
                && (FotaStage.gRealEraseCmdCount[effectedRole] > 1)) {
            return new StartPortion(0, eraseProgress);
        } else if ((stage instanceof FotaStage_22_WriteFlashRelay)) {
            return new StartPortion(eraseProgress, 99 - eraseProgress);
        } else if (stage instanceof FotaStage_04_CheckIntegrityStorage) {
            return new StartPortion(99, 1);
        } else if (stage instanceof FotaStage_04_CheckIntegrityStorageRelay) {
            return new StartPortion(99, 1);
        } else if (stage instanceof FotaStage_15_ComparePartitionFS) {
            return new StartPortion(99, 1);
        } else if (stage instanceof FotaStage_25_ComparePartitionFSRelay) {
            return new StartPortion(99, 1);
        }
        return new StartPortion(-1, 0);
    }


    /**
     * Start is the percentage where the stage begins and TotalProgress is its span; a Start of -1
     * marks a stage without a portion.
     */
    class StartPortion {
        int Start;
        int TotalProgress;

        public StartPortion(int nStart, int nTotalProgress) {
            Start = nStart;
            TotalProgress = nTotalProgress;
        }
    }

    /**
     * Single-device state handler; it returns at once in TWS mode, where handleTwsQueriedStates
     * applies instead.
     */
    @Override
    protected void handleQueriedStates(int queryState) {
        Log.d(TAG, "handleQueriedStates()");
        Log.d(TAG, "queryState= " + queryState);
        if (mIsTws) {
            return;
        }
        switch (queryState) {
            // 0x0211 and 0x0222 are reported to the base listener manager as Commit or Reset being
            // available, and the transfer is reported as completed.
            case 0x0211:
                gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.Commit);
                gLorvevelFotaExListenerMgr.notifyTransferCompleted();
                break;
            case 0x0222:
                gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.Reset);
                gLorvevelFotaExListenerMgr.notifyTransferCompleted();
                break;
            case 0x0102:
                gLorvevelFotaExListenerMgr
                        .notifyError(FotaErrorEnum.DEVICE_CANCELLED_FOTA_FAIL);
                break;
            case 0x0101:
                // Application layer DSP default, check FW stored status back to start FOTA
                if (!mIsNeedToUpdateFileSystem) {
                    // Nothing is left to flash, so a start-transaction stage is queued and the
                    // action becomes FotaComplete; the next notifyCompleted then clears the paths
                    // and reports a reboot.
                    mStagesQueue.offer(new FotaStage_01_StartTranscation(this));
                    notifySingleAction(FotaSingleActionEnum.FotaComplete);
                } else {
                    notifySingleAction(FotaSingleActionEnum.RestoreNewFileSystem);
                }
                break;
            case 0xFFFF:
                // An idle manager (not busy and no action) ignores this state; after a Reset it
                // counts as finished, otherwise a new FOTA is started.
                if (mIsBusy || FotaSingleActionEnum.UNKNOWN != mActingSingleAction) {
                    if (FotaSingleActionEnum.Reset == mActingSingleAction) {
                        notifySingleAction(FotaSingleActionEnum.FotaComplete);
                    } else {
                        notifySingleAction(FotaSingleActionEnum.StartFota);
                    }
                }
                break;
            default:
                // Any other state starts a FOTA.
                notifySingleAction(FotaSingleActionEnum.StartFota);
                break;
        }
    }

    /**
     * Each branch needs agent and partner to report the same state; any mismatch falls through to
     * StartFota.
     */
    @Override
    protected void handleTwsQueriedStates() {
        Log.d(TAG, "handleTwsQueriedStates()");

        Log.d(TAG, "mAgentFotaState= " + mAgentFotaState);
        Log.d(TAG, "mPartnerFotaState= " + mPartnerFotaState);
        Log.d(TAG, "mActingDualAction= " + mActingDualAction);
        if ((mAgentFotaState == 0x0101)
                && (mPartnerFotaState == 0x0101)) {
            // Application layer DSP default, check FW stored status back to start FOTA
            if (!mIsNeedToUpdateFileSystem) {
                // Both start-transaction stages are queued, the relay one first, before the action
                // is marked FotaComplete.
                mStagesQueue.offer(new FotaStage_01_StartTranscationRelay(this));
                mStagesQueue.offer(new FotaStage_01_StartTranscation(this));
                notifyDualAction(FotaDualActionEnum.FotaComplete);
            } else if (!mIsBusy
                    && FotaDualActionEnum.UNKNOWN == mActingDualAction) {
                // Only records StartFota without scheduling a transfer.
                mActingDualAction = FotaDualActionEnum.StartFota;
            } else {
                notifyDualAction(FotaDualActionEnum.RestoreNewFileSystem);
            }
        } else if ((mAgentFotaState == 0xFFFF)
                && (mPartnerFotaState == 0xFFFF)) {
            // Same idle rule as the single-device 0xFFFF case.
            if (mIsBusy || FotaDualActionEnum.UNKNOWN != mActingDualAction) {
                if (FotaDualActionEnum.Reset == mActingDualAction) {
                    notifyDualAction(FotaDualActionEnum.FotaComplete);
                } else {
                    notifyDualAction(FotaDualActionEnum.StartFota);
                }
            }
        } else if ((mAgentFotaState == 0x0311)
                && (mPartnerFotaState == 0x0311)) {
            // Both sides in state 0x0311 or 0x0322: the transfer is reported as finished with
            // the partner at 100.
            gLorvevelFotaExListenerMgr.notifyProgressChanged(AgentPartnerEnum.PARTNER, 100);
            gLorvevelFotaExListenerMgr.notifyTransferCompleted();
        } else if ((mAgentFotaState == 0x0322)
                && (mPartnerFotaState == 0x0322)) {
            gLorvevelFotaExListenerMgr.notifyProgressChanged(AgentPartnerEnum.PARTNER, 100);
            gLorvevelFotaExListenerMgr.notifyTransferCompleted();
        } else {
            notifyDualAction(FotaDualActionEnum.StartFota);
        }
    }

    /**
     * FotaComplete is only stored. Any other action is stored and, if flash operations are
     * allowed, a transfer is scheduled one second later; if not, INTERRUPTED is reported.
     */
    void notifySingleAction(FotaSingleActionEnum actionEnum) {
        Log.d(TAG, "actionEnum= " + actionEnum);
        Log.d(TAG, "mActingSingleAction= " + mActingSingleAction);

        if (FotaSingleActionEnum.FotaComplete == actionEnum) {
            mActingSingleAction = actionEnum;
            Log.d(TAG, "wait for reset FOTA state");
        } else {
            mActingSingleAction = actionEnum;
            Log.d(TAG, "mIsFlashOperationAllowed= " + mIsFlashOperationAllowed);
            if (mIsFlashOperationAllowed) {
                mFotaSingleSettings.actionEnum = mActingSingleAction;

                Handler handler = new Handler(context.getMainLooper());
                Runnable r = new Runnable() {
                    public void run() {
                        // The runnable reads the paths and the action when it runs, not when it is
                        // scheduled, so setFilePath calls made in between take effect.
                        String filePath;
                        if ((null == mRightFilePath)
                                && (FotaSingleActionEnum.RestoreNewFileSystem == mActingSingleAction)) {
                            mLeftFilePath = null;
                            filePath = mFileSystemPath;
                        } else {
                            // Every case except file-system-only is forced to StartFota with the
                            // binary path, so a RestoreNewFileSystem while a binary path is still
                            // set flashes the binary.
                            mActingSingleAction = FotaSingleActionEnum.StartFota;
                            mFotaSingleSettings.actionEnum = mActingSingleAction;
                            filePath = mRightFilePath;
                        }

                        if (filePath == null) {
                            // A missing path only logs; no transfer starts and mIsBusy stays as it
                            // was.
                            Log.d(TAG, "FOTA file path is null!");
                        } else {
                            startSingleFota(filePath,
                                    mFotaSingleSettings,
                                    AgentPartnerEnum.AGENT.getId());
                        }
                    }
                };
                handler.postDelayed(r, 1000);
            } else {
                gLorvevelFotaExListenerMgr
                        .notifyError(FotaErrorEnum.INTERRUPTED);
            }
        }
    }

    /**
     * Works like notifySingleAction, but the scheduled runnable acts only when the requested
     * action is StartFota or the current action is RestoreNewFileSystem. Other actions are
     * scheduled but do nothing when run.
     */
    void notifyDualAction(FotaDualActionEnum actionEnum) {
        Log.d(TAG, "notifyDualAction");
        Log.d(TAG, "actionEnum= " + actionEnum);
        Log.d(TAG, "mActingDualAction= " + mActingDualAction);
        Log.d(TAG, "gIsDoingCommit= " + FotaStage.gIsDoingCommit);
        if (FotaDualActionEnum.FotaComplete == actionEnum) {
            mActingDualAction = actionEnum;
            Log.d(TAG, "wait for reset FOTA state");
        } else {
            mActingDualAction = actionEnum;
            Log.d(TAG, "mIsFlashOperationAllowed= " + mIsFlashOperationAllowed);
            if (mIsFlashOperationAllowed) {
                mFotaDualSettings.actionEnum = mActingDualAction;

                Handler handler = new Handler(context.getMainLooper());
                Runnable r = new Runnable() {
                    public void run() {
                        if ((FotaDualActionEnum.StartFota == actionEnum)
                                || (FotaDualActionEnum.RestoreNewFileSystem == mActingDualAction)) {

                            Log.d(TAG, "mIsAgentRightSide = " + mIsAgentRightSide);
                            Log.d(TAG, "mActingDualAction = " + mActingDualAction);

                            String filePath_R;
                            String filePath_L;

                            if ((null == mRightFilePath)
                                    && (FotaDualActionEnum.RestoreNewFileSystem == mActingDualAction)) {
                                // file system only: both sides use the file system image
                                mLeftFilePath = null;
                                // The same file system image goes to both sides.
                                filePath_R = mFileSystemPath;
                                filePath_L = mFileSystemPath;
                            } else {
                                mActingDualAction = FotaDualActionEnum.StartFota;
                                mFotaDualSettings.actionEnum = mActingDualAction;
                                filePath_R = mRightFilePath;
                                filePath_L = mLeftFilePath;
                            }

                            Log.d(TAG, "filePath_R = " + filePath_R);
                            Log.d(TAG, "filePath_L = " + filePath_L);

                            if ((filePath_R == null) || (filePath_L == null)) {
                                Log.d(TAG, "Error: FilePath is null");
                                // After a commit the binary paths are cleared, so a missing file
                                // system image leaves nothing to send; the commit is then treated
                                // as finished and a reboot is reported.
                                if ((FotaDualActionEnum.RestoreNewFileSystem == mActingDualAction)
                                        && FotaStage.gIsDoingCommit) {
                                    mActingDualAction = FotaDualActionEnum.UNKNOWN;
                                    FotaStage.gIsDoingCommit = false;
                                    gLorvevelFotaExListenerMgr.notifyAppListenerRebooted();
                                    Log.d(TAG,
                                            "mActingDualAction= " + mActingDualAction);
                                }
                            } else {
                                FotaStage.gIsDoingCommit = false;
                                // The first path goes to the agent: the right path when the agent
                                // is the right side, otherwise the left one.
                                if (mIsAgentRightSide) {
                                    startDualFota(filePath_R, filePath_L, mFotaDualSettings);
                                } else {
                                    startDualFota(filePath_L, filePath_R, mFotaDualSettings);
                                }
                            }
                        }
                    }
                };
                handler.postDelayed(r, 1000);
            } else {
                gLorvevelFotaExListenerMgr
                        .notifyError(FotaErrorEnum.INTERRUPTED);
            }
        }
    }

    /**
     * Clears every listener in the shared manager, not only those added through this object.
     */
    public void close() {
        gLorvevelFotaExListenerMgr.clearAllListener();
    }

    /**
     * Internal bridge from base-class callbacks to the shared listener manager; callbacks with
     * empty bodies are ignored on purpose.
     */
    Lorvevel1562FotaListener mLorvevel1562FotaListener = new Lorvevel1562FotaListener() {
        @Override
        public void onProgressUpdated(String stageName, int completedStageCount, int totalStageCount,
                                      int completedTaskCount, int totalTaskCount) {

        }

        // The message text is dropped; only the code and the stage are forwarded.
        public void notifyError(int errorCode, int stage, String msg) {
            gLorvevelFotaExListenerMgr.notifyError(errorCode, stage);
        }

        @Override
        public void notifyStatus(String status) {
        }

        // Only a pending FotaComplete is acted on, and the dual one is checked first; any other
        // completion is ignored here.
        @Override
        public void notifyCompleted(String msg) {
            Log.d(TAG, "mActingSingleAction= " + mActingSingleAction);
            Log.d(TAG, "mActingDualAction= " + mActingDualAction);
            if (FotaDualActionEnum.FotaComplete == mActingDualAction) {
                mRightFilePath = null;
                mLeftFilePath = null;
                mFileSystemPath = null;
                // The commit flag is reset in the dual branch only.
                FotaStage.gIsDoingCommit = false;
                mActingDualAction = FotaDualActionEnum.UNKNOWN;
                gLorvevelFotaExListenerMgr.notifyAppListenerRebooted();
                Log.d(TAG, "mActingDualAction= " + mActingDualAction);
            } else if (FotaSingleActionEnum.FotaComplete == mActingSingleAction) {
                mRightFilePath = null;
                mLeftFilePath = null;
                mFileSystemPath = null;
                mActingSingleAction = FotaSingleActionEnum.UNKNOWN;
                gLorvevelFotaExListenerMgr.notifyAppListenerRebooted();
                Log.d(TAG, "mActingSingleAction= " + mActingSingleAction);
            }
        }

        public void notifyInterrupted(String msg) {
            gLorvevelFotaExListenerMgr
                    .notifyError(FotaErrorEnum.INTERRUPTED);
        }

        @Override
        public void onSingleFotaInfoUpdated(FotaSingleInfo info) {
            // channel setting 2 means the agent is the right side
            boolean agentIsRight = info.agentAudioChannelSetting == 2;
            gLorvevelFotaExListenerMgr.notifyAgentIsRight(agentIsRight);
        }

        @Override
        public void onDualFotaInfoUpdated(FotaDualInfo info) {
            // Unlike the single-device callback, this also stores the side, which notifyDualAction
            // uses to order the paths.
            boolean agentIsRight = info.agentAudioChannelSetting == 2;
            mIsAgentRightSide = agentIsRight;
            gLorvevelFotaExListenerMgr.notifyAgentIsRight(agentIsRight);
        }

        @Override
        public void onAvailableDualActionUpdated(FotaDualActionEnum availableAction) {
        }

        // Available single actions feed straight into notifySingleAction, while available dual
        // actions are ignored; dual actions are chosen in handleTwsQueriedStates.
        @Override
        public void onAvailableSingleActionUpdated(FotaSingleActionEnum availableAction) {
            notifySingleAction(availableAction);
        }

        @Override
        public void onFileSystemVersionReceived(AgentPartnerEnum role, String fileSystemVersion) {

        }

        @Override
        public void onFileSystemTypeReceived(boolean isMerge) {

        }

        @Override
        public void onBatteryStatusReceived(byte agentBatPer, int partnerBatPer) {

        }
    };

    /**
     * Assigned in both constructors and used for the main looper in notifySingleAction and
     * notifyDualAction; cancel uses mCtx instead.
     */
    private Context context;
}
