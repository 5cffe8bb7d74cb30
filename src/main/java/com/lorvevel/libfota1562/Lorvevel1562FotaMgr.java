/*
 * Drives firmware, file-system and NV key updates for one device or a pair of earbuds by running a
 * queue of stage objects. Each stage sends its commands and judges the replies. A flow method such
 * as querySingleFotaInfo or startDualFota fills mStagesQueue, and startPollStageQueue starts the
 * stage at its head. onHostPacketReceived then passes each incoming packet to the current stage
 * under mFlowLock; when that stage completes, it drops any stages the stage marked as skippable
 * and starts the next one. Outgoing bytes go through a TxScheduler to the SendDataListener, while
 * two one-shot timers re-poll the current stage when replies are late or the device reports it is
 * busy.
 */
package com.lorvevel.libfota1562;

import android.content.Context;
import android.util.Log;

import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaErrorMsg;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.model.FotaDualSettings;
import com.lorvevel.libfota1562.model.FotaSingleSettings;
import com.lorvevel.libfota1562.nvr.NvrBinParser;
import com.lorvevel.libfota1562.nvr.NvrDescriptor;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libfota1562.stage.ILorvevelFotaStage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_FotaStart;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_GetAudioChannel;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_GetBattery;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_GetFwInfo;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_GetRofsVersion;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_GetVersion;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_QueryPartitionInfo;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_QueryState;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_01_Lock_Unlock;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_01_StartTranscation;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_04_CheckIntegrityStorage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_05_Commit;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_05_DetachReset;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_06_Stop;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_11_EraseFlashPartition;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_12_WriteFlash;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_13_GetEraseStatus;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_14_ComparePartition;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_15_ComparePartitionFS;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_ReclaimNvkey;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_ResumeDsp;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_SuspendDsp;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_WriteNV;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_WriteState;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_FotaStartRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_GetAudioChannelRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_GetAvaDst;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_GetBatteryRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_GetFwInfoRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_GetRofsVersionRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_GetVersionRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_QueryPartitionInfoRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_QueryStateRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_01_Lock_UnlockRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_01_StartTranscationRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_04_CheckIntegrityStorageRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_05_CommitRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_05_DetachResetRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_06_StopRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_21_EraseFlashPartitionRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_22_WriteFlashRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_23_GetEraseStatusRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_24_ComparePartitionRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_25_ComparePartitionFSRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_ReclaimNvkeyRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_ResumeDspRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_SuspendDspRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_WriteNVRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_WriteStateRelay;
import com.lorvevel.libfota1562.stage.forTws.QueryPartitionInfo;
import com.lorvevel.liblinker.host.TxScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Lorvevel1562FotaMgr {
    private static final String TAG = "Airoha1562FotaMgr";

    /**
     * Static, so every manager instance shares one flow lock. Packet handling, cleanForStop and
     * both timer tasks hold it. In this class mTimerLock and mDelayedCmdTimerLock are taken either
     * alone or while mFlowLock is held, never the other way round, which keeps the lock order
     * fixed.
     */
    static final Object mFlowLock = new Object();
    static final Object mTimerLock = new Object();
    static final Object mDelayedCmdTimerLock = new Object();

    public static final int ROM_START_ADDRESS = 0;

    /**
     * The query and start methods copy the battery threshold both here and into
     * mFotaDualSettings.batteryThreshold, even for single-device flows.
     */
    protected int mBatteryThrd;

    protected Lorvevel1562FotaListenerMgr gLorvevel1562FotaListenerMgr = Lorvevel1562FotaListenerMgr.getInstance();

    /**
     * Pending stages of the running flow. renewStageQueue installs a fresh ConcurrentLinkedQueue,
     * reGenStageQueue may swap in a filtered copy, and the head is polled into mCurrentStage.
     */
    protected Queue<ILorvevelFotaStage> mStagesQueue;
    /**
     * Set to the queue size when polling starts, so it counts the first stage too; it is the
     * denominator of the progress callback.
     */
    protected int mTotalStageCount;
    /**
     * Grows by one for each completed stage plus the number of stages that stage skipped, so
     * skipped work still moves progress toward mTotalStageCount.
     */
    protected int mCompletedStageCount;

    /**
     * The stage whose replies are awaited. It becomes null when the last stage completes, after
     * which packets are ignored. cleanForStop empties the queue but leaves this stage set.
     */
    private ILorvevelFotaStage mCurrentStage;

    /**
     * Each of the two timers is one-shot and is replaced by a new Timer on every start. The
     * response timer runs RetryTask and the delayed-command timer runs DelayedCmdTask.
     */
    private Timer mTimerForRspTimeout;
    private TimerTask mTimerTaskForRspTimeout;
    private Timer mTimerForDelayedCmd;
    private TimerTask mTimerTaskForDelayedCmd;

    /**
     * Created lazily by addReadNvKeyEvent or removeReadNvKeyEvent, with one map per side, keyed by
     * the caller's key string.
     */
    private ConcurrentHashMap<String, byte[]> mAgentReadNvkeyMap;
    private ConcurrentHashMap<String, byte[]> mPartnerReadNvkeyMap;

    private String mAgentVersion;
    private String mClientVersion;
    private String mAgentFsVersion;
    private String mClientFsVersion;

    private String mStrAgentStateEnum;
    private String mStrPartnerStateEnum;

    /**
     * Last queried state words, both 0xFFFF until a state reply arrives. handleQueriedStates
     * treats 0xFFFF like any state it does not list and reports StartFota.
     */
    protected int mAgentFotaState = 0xFFFF;
    protected int mPartnerFotaState = 0xFFFF;
    /**
     * Decides whether a partner state reply is handled as a pair or as a single device, and which
     * query queryAfterConnected repeats.
     */
    protected boolean mIsTws = false;

    protected FotaSingleSettings mFotaSingleSettings = new FotaSingleSettings();
    protected FotaDualSettings mFotaDualSettings = new FotaDualSettings();

    protected boolean mIsFlashOperationAllowed = false;
    protected FotaDualInfo mDualFotaInfo = new FotaDualInfo();
    protected FotaSingleInfo mSingleFotaInfo = new FotaSingleInfo();
    /**
     * When true, a single-device state of 0x0101 reports StartFota plus RestoreNewFileSystem
     * instead of appending a write of state 0xFFFF.
     */
    protected boolean mIsNeedToUpdateFileSystem;

    private Dst mAwsPeerdst;

    protected File mFotaAgentBinFile;
    protected InputStream mFotaAgentInputStream;
    protected long mFotaAgentInputStreamSize;
    protected File mFotaPartnerBinFile;
    protected InputStream mFotaPartnerInputStream;
    protected long mFotaPartnerInputStreamSize;
    protected File mFotaFileSystemBinFile;
    protected InputStream mFotaFileSystemInputStream;
    public long mFotaFileSystemInputStreamSize;
    private int mFotaPartitionLength;
    private int mFotaPartitionStartAddress = 0xFF;
    private byte mAgentFotaStorageType = -1;
    /**
     * Set by setFotaPartitionStartAddress and checked each time a stage completes; while true the
     * flow stops there.
     */
    private boolean mQueryAddressIsUnreasonable = false;

    private byte mAgentAudioChannel = -1;
    private byte mClientAudioChannel = -1;
    /**
     * Side chosen by the last single update. startSingleCommit and startSingleReset use it to pick
     * relay or direct stages, and while it is null they take the agent path.
     */
    private AgentPartnerEnum mTargetRole;

    /**
     * While true, a disconnect outside a commit clears mIsBusy and tells the app the link dropped
     * unexpectedly.
     */
    public boolean mIsReOpen = true;
    /**
     * In background mode the DSP suspend and resume stages are left out of the update, NVR and
     * cancel flows.
     */
    private boolean mBackgroundMode = false;

    public AgentPartnerEnum mProgressRoleIndex = AgentPartnerEnum.AGENT;

    public LinkParam mLinkParam;

    public String mBdAddr;
    private TxScheduler txScheduler;
    byte[] mSmartPhoneBleAddr;
    byte mSmartPhoneBleAddrType;
    protected Context mCtx;

    /**
     * Static busy flag shared by all instances. startPollStageQueue sets it. It is cleared when
     * the last stage completes, when a stage hits its retry limit, or on a disconnect outside a
     * commit.
     */
    static boolean mIsBusy;

    /**
     * Field initializers run before this body, so mTxScheduleListener already exists when it is
     * handed to the TxScheduler.
     */
    public Lorvevel1562FotaMgr(String address, Context context) {
        this.mCtx = context;
        this.mBdAddr = address;
        txScheduler = new TxScheduler(mCtx, mTxScheduleListener);
    }

    public Lorvevel1562FotaMgr(Context context) {
    }

    private void init() {

    }



    /**
     * Connects the scheduler to the transport by passing each scheduled packet to
     * sendDataListener. setSendDataListener must have been called first, or the first packet
     * throws a NullPointerException.
     */
    protected TxScheduler.TxScheduleListener mTxScheduleListener = new TxScheduler.TxScheduleListener() {
        @Override
        public void onScheduleUpdated(byte[] data) {
            sendDataListener.sendData(data);
        }

        @Override
        public void onScheduleTimeout(TxScheduler.ITxScheduledData iTxScheduledData) {
            Log.d("AbstractHost", "onScheduleTimeout");
        }
    };

    /**
     * If stages are still queued, the response timer restarts with a 2 s wait so that RetryTask
     * re-sends outstanding commands. If nothing is queued but a commit or flow is marked in
     * progress, the device state is queried again to decide what comes next.
     */
    public void onHostInitialized() {
        Log.d(TAG, "onHostInitialized");
        if(mStagesQueue != null && !mStagesQueue.isEmpty()){
            // check again to make sure no cmd is lost
            Log.d(TAG, "mStagesQueue is not empty" );
            startRspTimer(2*1000);
        }else if(FotaStage.gIsDoingCommit || mIsBusy){
            queryAfterConnected();
        }


    }

    /**
     * Every disconnect stops both timers and empties the queue. During a commit, mIsBusy and
     * gIsDoingCommit are kept, so the next onHostInitialized re-queries the state.
     */
    public void onHostDisconnected() {
        Log.d(TAG, "onHostDisconnected");
        cleanForStop();

        if (mIsReOpen && !FotaStage.gIsDoingCommit) {
            mIsBusy = false;
            gLorvevel1562FotaListenerMgr.notifyAppListenerUnexpectedlyDisconnected();
        }
    }

    /**
     * Returns true when the current stage consumed the packet. It returns false when no stage is
     * waiting, when the type or id is not the one expected, or when the stage reports status -4.
     */
    public boolean onHostPacketReceived(byte[] gatt) {
        synchronized (mFlowLock) {

            if( mCurrentStage == null){
                Log.d(TAG, "mCurrentStage == null");
                return false;
            }

            if (!mCurrentStage.isWaitingResp()) {
                Log.d(TAG, "mIsWaitingResp == false");
                return false;
            }

            // The packet must hold at least 6 bytes: byte 1 is the response type, and bytes 4 and
            // 5 form the 16-bit id passed to the stage.
            int rspId = Converter.bytesToU16(gatt[5], gatt[4]);
            byte rspType = gatt[1];

            Log.d(TAG, "received raceId: " + String.format("%04X", rspId) + ", raceType: " + String.format("%02X", (int) rspType));


            if (!mCurrentStage.isExpectedResp(rspType, rspId, gatt)) {
                Log.d(TAG, "not the expected race ID or Type");
                return false;
            }

            // A stopped stage still swallows its own expected replies, so they are not reported as
            // unconsumed.
            if (mCurrentStage.isStopped()) {
                Log.d(TAG, "mCurrentStage.isStopped()");
                return true;
            }


            byte status = mCurrentStage.handleResp(rspId, gatt, rspType);

            Log.d(TAG, "status = " + Converter.byte2HexStr(status));



            // Status -4 leaves the packet unconsumed without stopping the timers or counting a
            // reply, so the response timer keeps running for this stage.
            if (status == -4) {
                return false;
            }

            // Any handled reply cancels the response timer; actionAfterStageNotCompleted restarts
            // it if the stage still waits.
            stopRspRelatedTimer();

            // An error ends the flow here: the stage is stopped and the app is told. The rest of
            // the queue stays in place, no next stage starts, and mIsBusy keeps its value.
            if (mCurrentStage.isErrorOccurred()) {
                Log.d(TAG, "mCurrentStage.isErrorOccurred()");
                mCurrentStage.stop();
                gLorvevel1562FotaListenerMgr.notifyAppListenerError(mCurrentStage.getFotaStageIndex(), mCurrentStage.getErrorCode(), mCurrentStage.getErrorMsg());
                return true;
            }


            // One fewer outstanding reply; the count is zeroed when a stage starts, when a retry
            // fires, and when a flow begins.
            FotaStage.gSentCmdCount--;

            Log.d(TAG, "got Rsp gSentCmdCount = " + FotaStage.gSentCmdCount);

            int taskNum = mCurrentStage.getCompletedTaskCount();
            int taskTotalNum = mCurrentStage.getTotalTaskCount();
            if (mCurrentStage.isCompleted()) {
                Log.d(TAG, "Completed: " + mCurrentStage.getClass().getSimpleName());
                mCompletedStageCount++;
                stopDelayedCmdTimer();
                notifyAppListenerProgress(mProgressRoleIndex, mCurrentStage, taskNum, taskTotalNum);
                // If a start address of 0 was reported, progress is still sent, then the flow
                // stops. No further stage is polled and mIsBusy stays set.
                if (mQueryAddressIsUnreasonable) {
                    gLorvevel1562FotaListenerMgr.notifyAppListenerInterrupted("Partition length not matched");
                    return true;
                }
                String stageName = mCurrentStage.getClass().getSimpleName();

                // drop the stages the completed stage marked as skippable
                LinkedList<FotaStage> stagesForPartialSkip = null;

                // For example, if the erase-status stage finishes with CompareErase_stages, its
                // list holds the compare and erase stages queued after it. The completed count
                // grows by 2 and reGenStageQueue then removes those two stages.
                ILorvevelFotaStage.SKIP_TYPE skipType = mCurrentStage.getSkipType();
                if(skipType != ILorvevelFotaStage.SKIP_TYPE.None){
                    stagesForPartialSkip = mCurrentStage.getStagesForSkip(mCurrentStage.getSkipType());
                    if(stagesForPartialSkip != null) {
                        mCompletedStageCount += stagesForPartialSkip.size(); // skipped stages count as completed
                    }
                }

                // All_stages with no list only reports the interruption, then polls the unchanged
                // queue. With a list it falls through and regenerates like the partial types.
                // Sinlge_StateUpdate_stages regenerates only when it has a list, and None changes
                // nothing.
                switch (skipType) {
                    case All_stages:
                        if(stagesForPartialSkip == null){
                            gLorvevel1562FotaListenerMgr.notifyAppListenerInterrupted("Interrupted: all partitions are the same, skip the other stages.");
                            break;
                        }
                    case Compare_stages:
                    case Erase_stages:
                    case Program_stages:
                    case CompareErase_stages:
                    case Client_Erase_stages:
                        mStagesQueue = reGenStageQueue(skipType);
                        break;
                    case Sinlge_StateUpdate_stages:
                        if(stagesForPartialSkip != null){
                            mStagesQueue = reGenStageQueue(skipType);
                        }
                        break;
                }

                // The next stage starts with a zeroed sent-command count. An empty queue ends the
                // flow instead: both busy flags are cleared and the name of the last completed
                // stage is reported.
                mCurrentStage = mStagesQueue.poll();
                if (mCurrentStage != null) {
                    FotaStage.gSentCmdCount = 0;
                    gLorvevel1562FotaListenerMgr.notifyAppListenerStatus("Started: " + mCurrentStage.getClass().getSimpleName());
                    mCurrentStage.start();
                } else {
                    Log.d(TAG, "notifyAppListenerCompleted");
                    mIsBusy = false;
                    FotaStage.gIsDeviceBusy = false;
                    gLorvevel1562FotaListenerMgr.notifyAppListenerCompleted("Completed:" + stageName);
                }
                // Tells the scheduler the stage finished, whether or not another stage was
                // started.
                txScheduler.notifyScheduleComplete("LorvevelFOTA");
            } else {
                notifyAppListenerProgress(mProgressRoleIndex, mCurrentStage, taskNum, taskTotalNum);
                // Status -48 or -47 marks the device busy, so actionAfterStageNotCompleted waits
                // before sending the next commands; any other status clears the mark.
                if ((status == -48) || (status == -47)) {
                    FotaStage.gIsDeviceBusy = true;
                } else {
                    FotaStage.gIsDeviceBusy = false;
                }
                actionAfterStageNotCompleted(rspType);
            }
            return true;
        }
    }


    public void destroy() {
        Log.e(TAG, "destroy()");

        gLorvevel1562FotaListenerMgr.clear();
    }

    public LinkParam getLinkParam() {
        return mLinkParam;
    }

    /**
     * Handles a stage that is not yet finished. With nothing left to send, it only waits for
     * replies under the 6 s response timer. Otherwise only a reply of the stage's own type moves
     * the stage on: immediately through prePollCmdQueue, or, while the device is busy, after
     * FotaStage.getDelayPollTime. That delayed timer starts only if none is pending, so repeated
     * busy replies do not keep pushing it back.
     */
    private void actionAfterStageNotCompleted(int rspType) {
        Log.d(TAG, "actionAfterStageNotCompleted");
        if (mCurrentStage.isCmdQueueEmpty()) {
            Log.d(TAG, "mCurrentStage.isCmdQueueEmpty()");
            startRspTimer();
        } else {
            // error checking is done in isExpectedResp() of current stage
            if (rspType == mCurrentStage.getRespType()) {
                if (FotaStage.gIsDeviceBusy) {
                    if (mTimerForDelayedCmd == null) {
                        Log.d(TAG, "start mTimerForDelayedCmd");
                        startRspTimer();
                        startDelayedCmdTimer(FotaStage.getDelayPollTime());
                    }
                } else {
                    stopDelayedCmdTimer();
                    mCurrentStage.prePollCmdQueue();
                }
            }
        }
    }

    /**
     * One query entry with arguments (0xFF, 1). The FOTA-partition variant uses (0xFF, 0), and the
     * combined builder asks for both, 0 first.
     */
    private QueryPartitionInfo[] createQueryFileSystemPartitionInfo() {
        QueryPartitionInfo[] queryFileSystemPartitionInfos = new QueryPartitionInfo[1];
        queryFileSystemPartitionInfos[0] = new QueryPartitionInfo((byte) 0xFF, (byte) 1);
        return queryFileSystemPartitionInfos;
    }

    private QueryPartitionInfo[] createQueryFotaAndFilesystemPartitionInfos() {
        QueryPartitionInfo[] partitionInfos = new QueryPartitionInfo[2];
        partitionInfos[0] = new QueryPartitionInfo((byte) 0xFF, (byte) 0);
        partitionInfos[1] = new QueryPartitionInfo((byte) 0xFF, (byte) 1);
        return partitionInfos;
    }

    private QueryPartitionInfo[] createQueryFotaPartitionInfo() {
        QueryPartitionInfo[] queryPartitionInfos = new QueryPartitionInfo[1];
        queryPartitionInfos[0] = new QueryPartitionInfo((byte) 0xFF, (byte) 0);
        return queryPartitionInfos;
    }

    /**
     * PARTNER queries only the relay version and AGENT only the direct one; any other value
     * queries both, agent first.
     */
    public void getRofsVersion(AgentPartnerEnum part) {
        Log.d(TAG, "getRofsVersion: " + part);
        renewStageQueue();

        if (part != AgentPartnerEnum.PARTNER) {
            mStagesQueue.offer(new FotaStage_00_GetRofsVersion(this));
        }
        if (part != AgentPartnerEnum.AGENT) {
            mStagesQueue.offer(new FotaStage_00_GetRofsVersionRelay(this));
        }

        startPollStageQueue();
    }

    /**
     * Queries the agent and leaves the stored battery threshold unchanged.
     */
    public void querySingleFotaInfo() {
        querySingleFotaInfo(AgentPartnerEnum.AGENT.getId());
    }

    /**
     * Stores the threshold in both places before the query is queued.
     */
    public void querySingleFotaInfo(byte targetDeviceId, int batteryThrd ) {
        this.mBatteryThrd = batteryThrd;
        this.mFotaDualSettings.batteryThreshold = batteryThrd;
        querySingleFotaInfo(targetDeviceId);
    }

    /**
     * The id must equal the AGENT or PARTNER id, or no stages are queued for startPollStageQueue.
     * Both paths first reclaim and write NV key 0x3A00 with a single 0x00 byte, then query
     * partitions, channel, version, firmware info, battery and state.
     */
    public void querySingleFotaInfo(byte targetDeviceId) {
        Log.e("Lorvevel1562FotaMgr 482", "querySingleFotaInfo()");
        renewStageQueue();
        // Marks the flow as single, so a partner state reply goes to handleQueriedStates and a
        // reconnect repeats querySingleFotaInfo.
        mIsTws = false;

        if(targetDeviceId == AgentPartnerEnum.AGENT.getId()) {
            mStagesQueue.offer(new FotaStage_ReclaimNvkey(this, (short) 1));
            mStagesQueue.offer(new FotaStage_WriteNV(this, 0x3A00, new byte[]{0x00}));
            QueryPartitionInfo[] queryPartitionInfos = createQueryFotaAndFilesystemPartitionInfos();
            mStagesQueue.offer(new FotaStage_00_QueryPartitionInfo(this, queryPartitionInfos));
            mStagesQueue.offer(new FotaStage_00_GetAudioChannel(this));
            byte[] action = new byte[1];
            // -1 is the same byte value as the 0xFF that queryDualFotaInfo passes.
            action[0] = -1;
            mStagesQueue.offer(new FotaStage_00_GetVersion(this, action));
            mStagesQueue.offer(new FotaStage_00_GetFwInfo(this, action));
            mStagesQueue.offer(new FotaStage_00_GetBattery(this));
            mStagesQueue.offer(new FotaStage_00_QueryState(this, action));
        }
        if(targetDeviceId == AgentPartnerEnum.PARTNER.getId()) {
            // The partner path starts with GetAvaDst, ahead of its first relay stage.
            mStagesQueue.offer(new FotaStage_00_GetAvaDst(this));
            mStagesQueue.offer(new FotaStage_ReclaimNvkeyRelay(this, (short) 1));
            mStagesQueue.offer(new FotaStage_WriteNVRelay(this, 0x3A00, new byte[]{0x00}));
            QueryPartitionInfo[] queryPartitionInfos = createQueryFotaAndFilesystemPartitionInfos();
            mStagesQueue.offer(new FotaStage_00_QueryPartitionInfoRelay(this, queryPartitionInfos));
            mStagesQueue.offer(new FotaStage_00_GetAudioChannelRelay(this));
            byte[] action = new byte[1];
            action[0] = -1;
            mStagesQueue.offer(new FotaStage_00_GetVersionRelay(this, action));
            mStagesQueue.offer(new FotaStage_00_GetFwInfoRelay(this, action));
            mStagesQueue.offer(new FotaStage_00_GetBatteryRelay(this));
            mStagesQueue.offer(new FotaStage_00_QueryStateRelay(this, action));
        }

        startPollStageQueue();
    }


    public void queryDualFotaInfo(int batteryThrd) {
        this.mBatteryThrd = batteryThrd;
        this.mFotaDualSettings.batteryThreshold = batteryThrd;
        queryDualFotaInfo();
    }

    /**
     * Agent and relay stages alternate, so both sides are asked for the same item before the next.
     * The flow ends with QueryStateRelay: the partner state reply runs handleTwsQueriedStates
     * using whatever agent state was stored by then.
     */
    public void queryDualFotaInfo() {
        Log.d(TAG, "queryDualFotaInfo()");
        renewStageQueue();
        mIsTws = true;


        // Queued ahead of every relay stage in this flow.
        mStagesQueue.offer(new FotaStage_00_GetAvaDst(this));
        mStagesQueue.offer(new FotaStage_ReclaimNvkey(this, (short)0x0001));
        mStagesQueue.offer(new FotaStage_WriteNV(this, 0x3A00, new byte[] {0x00}));
        mStagesQueue.offer(new FotaStage_ReclaimNvkeyRelay(this, (short)0x0001));
        mStagesQueue.offer(new FotaStage_WriteNVRelay(this, 0x3A00, new byte[] {0x00}));

        // query partition info
        QueryPartitionInfo[] queryPartitionInfos = createQueryFotaAndFilesystemPartitionInfos();
        mStagesQueue.offer(new FotaStage_00_QueryPartitionInfo(this, queryPartitionInfos));
        mStagesQueue.offer(new FotaStage_00_QueryPartitionInfoRelay(this, queryPartitionInfos));

        byte[] action = new byte[1];
        action[0] = (byte) 0xFF;
        mStagesQueue.offer(new FotaStage_00_GetVersion(this, action));
        mStagesQueue.offer(new FotaStage_00_GetVersionRelay(this, action));
        mStagesQueue.offer(new FotaStage_00_GetFwInfo(this, action));
        mStagesQueue.offer(new FotaStage_00_GetFwInfoRelay(this, action));
        mStagesQueue.offer(new FotaStage_00_GetAudioChannel(this));
        mStagesQueue.offer(new FotaStage_00_GetAudioChannelRelay(this));
        mStagesQueue.offer(new FotaStage_00_GetBattery(this));
        mStagesQueue.offer(new FotaStage_00_GetBatteryRelay(this));
        mStagesQueue.offer(new FotaStage_00_QueryState(this, action));
        mStagesQueue.offer(new FotaStage_00_QueryStateRelay(this, action));


        startPollStageQueue();
    }


    /**
     * Sets the global stage pacing from the settings (the busy delay from programInterval and the
     * pre-poll size from slidingWindow), then resets the busy mark and the sent count. It
     * dispatches on the action; any action other than the three listed returns false with nothing
     * queued.
     */
    public boolean startSingleFota(String fotaBinPath, FotaSingleSettings fotaSingleSettings, byte targetDeviceId) {
        Log.e("Airoha1562FotaMgr546", "startSingleFota()");
        FotaStage.setDelayPollTime(fotaSingleSettings.programInterval);
        FotaStage.setPrePollSize(fotaSingleSettings.slidingWindow);

        FotaStage.gIsDeviceBusy = false;
        mBatteryThrd = fotaSingleSettings.batteryThreshold;
        mFotaDualSettings.batteryThreshold = fotaSingleSettings.batteryThreshold;
        mIsNeedToUpdateFileSystem = false;
        mIsTws = false;
        FotaStage.gSentCmdCount = 0;

        // A false result from the chosen starter, such as a rejected path, is passed back
        // unchanged.
        if( fotaSingleSettings.actionEnum == FotaSingleActionEnum.StartFota) {
            return startUpdateSingleFotaPartition(fotaBinPath,targetDeviceId);
        } else if (fotaSingleSettings.actionEnum == FotaSingleActionEnum.RestoreNewFileSystem) {
            return startUpdateSingleFileSystemPartition(fotaBinPath, true ,targetDeviceId);
        }else if (fotaSingleSettings.actionEnum == FotaSingleActionEnum.UpdateNvr) {
            return startUpdateSingleNvr(fotaBinPath, targetDeviceId);
        }

        return false;
    }

    /**
     * Same setup as startSingleFota but for the pair. It returns nothing, so an action outside the
     * three listed queues nothing and reports nothing.
     */
    public void startDualFota(String fotaAgentBinPath, String fotaPartnerBinPath, FotaDualSettings fotaDualSettings) throws IllegalArgumentException {
        Log.d(TAG, "startDualFota()");
        FotaStage.setDelayPollTime(fotaDualSettings.programInterval);
        FotaStage.setPrePollSize(fotaDualSettings.slidingWindow);

        FotaStage.gIsDeviceBusy = false;
        mBatteryThrd = fotaDualSettings.batteryThreshold;
        mFotaDualSettings.batteryThreshold = fotaDualSettings.batteryThreshold;
        mIsNeedToUpdateFileSystem = false;
        mIsTws = true;

        FotaStage.gSentCmdCount = 0;

        if( fotaDualSettings.actionEnum == FotaDualActionEnum.StartFota) {
            startUpdateDualFotaPartition(fotaAgentBinPath, fotaPartnerBinPath);
        } else if (fotaDualSettings.actionEnum == FotaDualActionEnum.RestoreNewFileSystem) {
            startUpdateDualFileSystemPartition(fotaAgentBinPath, true);
        }else if (fotaDualSettings.actionEnum == FotaDualActionEnum.UpdateNvr) {
            startUpdateDualNvr(fotaAgentBinPath, fotaPartnerBinPath);
        }


    }


    /**
     * Stop and, in foreground mode, DSP resume go to the partner first, then the agent.
     * mStagesQueue must already exist, because the stop stages are offered to it directly.
     */
    public void cancelDualFota() {
        Log.d(TAG, "cancelDualFota()");
        if (mCurrentStage != null) {
            mCurrentStage.stop();
        }
        if (mStagesQueue != null) {
            mStagesQueue.clear();
        }
        cleanForStop();
        byte payloadId = (byte) 0xFF;
        // Stop is queued onto the same queue object that was just cleared. startPollStageQueue
        // recounts the total from it.
        mStagesQueue.offer(new FotaStage_06_StopRelay(this, new byte[]{payloadId}, (byte) 0));
        mStagesQueue.offer(new FotaStage_06_Stop(this, new byte[]{payloadId}, (byte) 0));
        if(!isBackgroundMode()) {
            mStagesQueue.offer(new FotaStage_ResumeDspRelay(this));
            mStagesQueue.offer(new FotaStage_ResumeDsp(this));
        }
        startPollStageQueue();
    }

    /**
     * Stops and resumes only the agent. The stop's trailing byte is 0 here, compared with 4 at the
     * end of the update flows.
     */
    public void cancelSingleFota() {
        Log.d(TAG, "cancelSingleFota()");
        if(mCurrentStage != null) {
            mCurrentStage.stop();
        }
        if(mStagesQueue != null) {
            mStagesQueue.clear();
        }
        cleanForStop();
        byte payloadId = (byte) 0xFF;
        mStagesQueue.offer(new FotaStage_06_Stop(this, new byte[]{payloadId}, (byte) 0));
        if(!isBackgroundMode()) {
            mStagesQueue.offer(new FotaStage_ResumeDsp(this));
        }
        startPollStageQueue();
    }

    /**
     * Accepts a null queue. It runs under mFlowLock, so it cannot interleave with packet handling
     * or a timer task.
     */
    protected void cleanForStop() {
        Log.d(TAG, "cleanForStop()");
        synchronized (mFlowLock) {
            stopDelayedCmdTimer();
            stopRspRelatedTimer();

            if(mStagesQueue != null){
                mStagesQueue.clear();
            }
        }
    }

    /**
     * Both sides end in state 0x0311, which is the pair handleTwsQueriedStates turns into
     * startTwsCommit on the next dual query.
     */
    public void testDualIntegrityCheck() {
        renewStageQueue();

        // agent and partner check integrity storage, then write state 0x0311
        mStagesQueue.offer(new FotaStage_04_CheckIntegrityStorage(this));
        mStagesQueue.offer(new FotaStage_WriteState(this, 0x0311));
        mStagesQueue.offer(new FotaStage_04_CheckIntegrityStorageRelay(this));
        mStagesQueue.offer(new FotaStage_WriteStateRelay(this, 0x0311));

        startPollStageQueue();
    }

    public Dst getAwsPeerDst() {
        return mAwsPeerdst;
    }
    public void setAwsPeerDst(Dst dst) {
        mAwsPeerdst = dst;
    }
    public File getAgentFotaBinFile() {
        return mFotaAgentBinFile;
    }
    public File getPartnerFotaBinFile() {
        return mFotaPartnerBinFile;
    }

    public File getFotaFileSystemBinFile() {
        return mFotaFileSystemBinFile;
    }

    public FotaDualSettings getFotaDualSettings() {
        return mFotaDualSettings;
    }

    /**
     * Chooses the query by mIsTws, so a reconnect repeats the same kind of flow, single or dual.
     */
    protected void queryAfterConnected() {
        Log.d(TAG, "queryAfterConnected()");
        if(mIsTws) {
            queryDualFotaInfo();
        }else{
            querySingleFotaInfo();
        }
    }

    /**
     * Opens a new stream on each call. A missing file reports EXCEPTION to the app and returns
     * null, and that null is what the erase-status stage then receives.
     */
    public InputStream getFotaAgentInputStream() {
        try {
            mFotaAgentInputStream = new FileInputStream(mFotaAgentBinFile);
        } catch (FileNotFoundException e) {
            gLorvevel1562FotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.EXCEPTION ,e.getMessage());
            return null;
        }

        return mFotaAgentInputStream;
    }

    public InputStream getFotaPartnerInputStream() {
        try {
            mFotaPartnerInputStream = new FileInputStream(mFotaPartnerBinFile);
        } catch (FileNotFoundException e) {
            gLorvevel1562FotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.EXCEPTION ,e.getMessage());
            return null;
        }

        return mFotaPartnerInputStream;
    }

    /**
     * FileInputStream has no mark support, so resetting a stream opened here throws and a fresh
     * one is opened; either way the caller gets a stream from the first byte. Any other failure,
     * such as a missing file, reports EXCEPTION and returns null.
     */
    public InputStream getFotaFileSystemInputStream() {
        Log.d(TAG, "getFotaFileSystemInputStream()");

        try {
            if(mFotaFileSystemInputStream != null){
                try{
                    mFotaFileSystemInputStream.reset();
                } catch (Exception e1) {
                    mFotaFileSystemInputStream = new FileInputStream(mFotaFileSystemBinFile);
                }
            }else {
                mFotaFileSystemInputStream = new FileInputStream(mFotaFileSystemBinFile);
            }
        } catch (Exception e) {
            gLorvevel1562FotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.EXCEPTION ,e.getMessage());
            return null;
        }

        return mFotaFileSystemInputStream ;
    }

    public int getFotaFileSystemInputStreamSize(){
        // Casts the long size to int; sizes above Integer.MAX_VALUE do not fit.
        return (int) mFotaFileSystemInputStreamSize;
    }

    public int getFotaPartitionStartAddress() {
        return mFotaPartitionStartAddress;
    }
    public void setFotaPartitionStartAddress(int address) {
        mFotaPartitionStartAddress = address;

        // a start address of 0 is treated as unreasonable
        if(address == 0){
            mQueryAddressIsUnreasonable = true;
        }else{
            mQueryAddressIsUnreasonable = false;
        }
    }

    public int getFotaStagePrePollSize(){
        return FotaStage.getPrePollSize();
    }

    public byte getFotaStorageType() {
        return mAgentFotaStorageType;
    }
    public void setFotaStorageType(byte type) {
        mAgentFotaStorageType = type;
    }

    /**
     * Decides the next step for a single device. State 0x0101 reports StartFota: with a
     * file-system update pending it adds RestoreNewFileSystem, otherwise it appends a write of
     * 0xFFFF to the running queue. 0x0211 starts a commit and 0x0222 a reset on mTargetRole's
     * side. Any other state, 0xFFFF included, only reports StartFota.
     */
    protected void handleQueriedStates(int queryState) {
        Log.d(TAG, "handleQueriedStates()");
        Log.d(TAG, "queryState = " + queryState);

        switch (queryState){
            case 0x0101:
                if(mIsNeedToUpdateFileSystem) {
                    gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);
                    gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.RestoreNewFileSystem);
                }else{
                    mStagesQueue.offer(new FotaStage_WriteState(this, 0xFFFF));
                    gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);
                }
                break;
            case 0x0211:
                startSingleCommit();
                break;
            case 0x0222:
                startSingleReset();
                break;
            case 0xFFFF:
            default:
            {
                gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);
            }
        }
    }


    /**
     * StartFota is reported first whenever flash operation is allowed, and may be reported again
     * below. Both states 0x0101 adds RestoreNewFileSystem. Exactly one 0x0101 adds StartFota
     * regardless of permission. With neither at 0x0101, both 0x0311 starts a commit, both 0x0322
     * starts a reset, and anything else gives StartFota if allowed. For example, agent 0x0311 with
     * partner 0x0322, with permission, reports StartFota twice.
     */
    protected void handleTwsQueriedStates() {
        Log.d(TAG, "handleTwsQueriedStates()");
        if(mIsFlashOperationAllowed) {
            gLorvevel1562FotaListenerMgr.notifyDualAction(FotaDualActionEnum.StartFota);
        }

        if(mAgentFotaState == 0x0101 && mPartnerFotaState == 0x0101){
            gLorvevel1562FotaListenerMgr.notifyDualAction(FotaDualActionEnum.RestoreNewFileSystem);
        }else if( mAgentFotaState != 0x0101 && mPartnerFotaState != 0x0101) {
            if (mAgentFotaState == 0x0311 &&
                    mPartnerFotaState == 0x0311) {
                gLorvevel1562FotaListenerMgr.notifyDualAction(FotaDualActionEnum.TwsCommit);
                startTwsCommit();

            } else if (mAgentFotaState == 0x0322 &&
                    mPartnerFotaState == 0x0322) {
                gLorvevel1562FotaListenerMgr.notifyDualAction(FotaDualActionEnum.Reset);
                startTwsReset();
            } else{
                if(mIsFlashOperationAllowed) {
                    gLorvevel1562FotaListenerMgr.notifyDualAction(FotaDualActionEnum.StartFota);
                }
            }
        }else{
            gLorvevel1562FotaListenerMgr.notifyDualAction(FotaDualActionEnum.StartFota);
        }
    }


    public static boolean isBusy(){
        return mIsBusy;
    }

    /**
     * Drains mStagesQueue into a new queue in the same order, leaving out each stage on the
     * current stage's skip list for that type; the old queue is left empty. The skip list must not
     * be null for the types that reach this call.
     */
    Queue<ILorvevelFotaStage> reGenStageQueue(ILorvevelFotaStage.SKIP_TYPE skipType) {
        Queue<ILorvevelFotaStage> stagesQueue = new ConcurrentLinkedQueue<>();

        ILorvevelFotaStage lorvevelFotaStage;
        LinkedList<FotaStage> skipStages = mCurrentStage.getStagesForSkip(skipType);
        while (mStagesQueue.size() > 0) {
            lorvevelFotaStage = mStagesQueue.poll();
            if(skipStages.contains(lorvevelFotaStage)) {
                continue;
            }
            stagesQueue.add(lorvevelFotaStage);
        }
        return stagesQueue;
    }

    /**
     * The logged percent uses integer division for the task share, so it moves only once per
     * stage. With 3 of 10 tasks done and 2 of 8 stages completed, (3/10 + 2) * 100 / 8 logs 25.
     * Listeners receive the raw counts instead.
     */
    protected void notifyAppListenerProgress(AgentPartnerEnum progressRoleIndex, ILorvevelFotaStage fotaStage, int taskNum, int taskTotalNum) {
        Log.d(TAG, "over-all progress: " + (int) ((taskNum / taskTotalNum + mCompletedStageCount) * 100.0f / mTotalStageCount));

        gLorvevel1562FotaListenerMgr.onProgressUpdated(fotaStage.getClass().getSimpleName(), mCompletedStageCount, mTotalStageCount, taskNum, taskTotalNum);
    }

    /**
     * Always installs a new queue. The completed count is reset only when an old queue existed,
     * and startPollStageQueue resets it anyway.
     */
    protected void renewStageQueue() {
        if (mStagesQueue != null) {
            mStagesQueue.clear();
            mCompletedStageCount = 0;
        }
        mStagesQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Builds the state little-endian from the first two bytes, so {0x11, 0x03} gives 0x0311. In a
     * dual flow it only stores the state, and the partner reply makes the decision.
     */
    public void setAgentFotaState(byte[] payload) {
        mStrAgentStateEnum = Converter.byte2HexStrReverse(payload);
        Log.d(TAG, "RACE_FOTA_QUERY_STATE Agent state: "+mStrAgentStateEnum);
        int fotaStateByFw = payload[0]&255;
        fotaStateByFw |= (0xFF & payload[1]) << 8;
        mAgentFotaState = fotaStateByFw;
        if( !mIsTws ) {
            notifySingleFotaInfo(mStrAgentStateEnum, mAgentVersion);
            handleQueriedStates(mAgentFotaState);
        }

    }

    /**
     * Also copies the last stored agent audio channel, so a channel reply must arrive before the
     * state reply to be included, which is the order the single query flow uses.
     */
    private void notifySingleFotaInfo(String agentFotaStateEnum, String agentVersion) {
        Log.d(TAG, "notifySingleFotaInfo");
        mSingleFotaInfo.agentFotaState = agentFotaStateEnum;
        mSingleFotaInfo.agentVersion = agentVersion;
        mSingleFotaInfo.agentAudioChannelSetting = mAgentAudioChannel;
        gLorvevel1562FotaListenerMgr.onSingleFotaInfoUpdated(mSingleFotaInfo);
    }

    /**
     * The version bytes go through Converter as a hex string with spaces removed, and the
     * resulting text is stored. Listeners see it only when a state reply publishes the info.
     */
    public void setAgentVersion(byte[] payload) {
        String agentVer = Converter.byte2HexStr(payload).replace(" ", "");
        mAgentVersion = Converter.hexStrToAsciiStr(agentVer);
    }

    /**
     * An empty payload is stored as "Empty". Unlike the version setter, this notifies listeners at
     * once, tagged with the side.
     */
    public void setAgentRofsVersion(byte[] payload) {
        if(payload.length == 0) {
            mAgentFsVersion ="Empty";
        }else{
            String agentVer = Converter.byte2HexStr(payload).replace(" ", "");
            mAgentFsVersion = Converter.hexStrToAsciiStr(agentVer);
        }
        gLorvevel1562FotaListenerMgr.onFileSystemVersionReceived(AgentPartnerEnum.AGENT, mAgentFsVersion);
    }

    /**
     * A payload over 20 bytes holds 6 descriptor bytes, 3 release bytes, a company name at offset
     * 9 and a model name at offset 29, each name up to 20 bytes. A 35-byte payload fills 20
     * company bytes and 6 model bytes, leaving the rest zero. A 25-byte payload copies 16 company
     * bytes and no model bytes. A payload of 20 bytes or fewer is taken whole as the model name.
     */
    public void setAgentFwInfo(byte[] payload) {

        if( payload.length > 20) {
            byte [] norDesp = new byte[6];
            byte [] releaseDate = new byte [3];
            byte [] companyName = new byte[20];
            byte [] modelName = new byte[20];


            System.arraycopy(payload, 0, norDesp, 0, 6);
            System.arraycopy(payload, 6, releaseDate, 0, 3);
            System.arraycopy(payload, 9, companyName, 0, Math.min(companyName.length, payload.length - 9));
            System.arraycopy(payload, 29, modelName, 0, Math.max(0, Math.min(modelName.length, payload.length - 29)));
            String strNameBuf = Converter.byte2HexStr(companyName).replace(" ", "");
            mSingleFotaInfo.agentCompanyName = Converter.hexStrToAsciiStr(strNameBuf);
            strNameBuf = Converter.byte2HexStr(modelName).replace(" ", "");
            mSingleFotaInfo.agentModelName = Converter.hexStrToAsciiStr(strNameBuf);
            // The release text is the first byte plus 2000, followed by the next two bytes as they
            // are, joined with slashes.
            mSingleFotaInfo.agentReleaseDate = releaseDate[0]+2000+"/"+releaseDate[1]+"/"+releaseDate[2];

            Converter.bytesToU16(norDesp[3],norDesp[2]);
            Converter.bytesToU16(norDesp[5],norDesp[4]);
        } else {
            String strNameBuf = Converter.byte2HexStr(payload).replace(" ", "");
            mSingleFotaInfo.agentModelName = Converter.hexStrToAsciiStr(strNameBuf);
        }
    }

    public void setAgentAudioChannel(byte audioChannel) {
        mAgentAudioChannel = audioChannel;
    }

    /**
     * Replaces any earlier buffer for the key on that side. The map stores the caller's array
     * reference.
     */
    public void addReadNvKeyEvent(String strKeyValue, byte[] nvKeybuffer, boolean isAgent) {
        if( isAgent ) {
            if( mAgentReadNvkeyMap == null ) {
                mAgentReadNvkeyMap = new ConcurrentHashMap<>();
            }
            if(mAgentReadNvkeyMap.containsKey(strKeyValue)) {
                mAgentReadNvkeyMap.remove(strKeyValue);
            }
            mAgentReadNvkeyMap.put(strKeyValue, nvKeybuffer);
        } else {
            if( mPartnerReadNvkeyMap == null ) {
                mPartnerReadNvkeyMap = new ConcurrentHashMap<>();
            }
            if(mPartnerReadNvkeyMap.containsKey(strKeyValue)) {
                mPartnerReadNvkeyMap.remove(strKeyValue);
            }
            mPartnerReadNvkeyMap.put(strKeyValue, nvKeybuffer);
        }
    }

    /**
     * Removing from a side whose map does not exist yet creates an empty map; a key that is not
     * present is ignored.
     */
    public void removeReadNvKeyEvent(String strKeyValue, boolean isAgent) {
        if( isAgent ) {
            if( mAgentReadNvkeyMap == null ) {
                mAgentReadNvkeyMap = new ConcurrentHashMap<>();
            }
            if(mAgentReadNvkeyMap.containsKey(strKeyValue)) {
                mAgentReadNvkeyMap.remove(strKeyValue);
            }
        } else {
            if( mPartnerReadNvkeyMap == null ) {
                mPartnerReadNvkeyMap = new ConcurrentHashMap<>();
            }
            if(mPartnerReadNvkeyMap.containsKey(strKeyValue)) {
                mPartnerReadNvkeyMap.remove(strKeyValue);
            }
        }
    }

    /**
     * Returns null when that side's map does not exist yet or has no entry for the key.
     */
    public byte[] getReadNvKeyEvent(String strKeyValue, boolean isAgent) {
        if( isAgent ) {
            if( mAgentReadNvkeyMap != null && mAgentReadNvkeyMap.containsKey(strKeyValue)) {
                return mAgentReadNvkeyMap.get(strKeyValue);
            }
        } else {
            if( mPartnerReadNvkeyMap != null && mPartnerReadNvkeyMap.containsKey(strKeyValue)) {
                return mPartnerReadNvkeyMap.get(strKeyValue);
            }
        }
        return null;
    }

    /**
     * In a dual flow it publishes both sides' info and runs handleTwsQueriedStates. In a single
     * flow it runs the single-device path with the partner's state and version, which
     * notifySingleFotaInfo stores in the agent fields.
     */
    public void setClientFotaState(byte[] payload) {
        String strPartnerState = Converter.byte2HexStrReverse(payload);
        mPartnerFotaState = Converter.bytesToU16(payload[1], payload[0]);
        mStrPartnerStateEnum = strPartnerState;
        Log.d(TAG, "RACE_FOTA_QUERY_STATE Partner state: "+strPartnerState);

        if( mIsTws ) {
            notifyDualFotaInfo();
            handleTwsQueriedStates();
        }else {
            notifySingleFotaInfo(mStrPartnerStateEnum, mClientVersion);
            handleQueriedStates(mPartnerFotaState);
        }
    }

    /**
     * Takes the agent's company, model and release date from mSingleFotaInfo, where setAgentFwInfo
     * stored them.
     */
    private void notifyDualFotaInfo() {
        Log.d(TAG, "notifyDualFotaInfo");

        mDualFotaInfo.agentFotaState = mStrAgentStateEnum;
        mDualFotaInfo.partnerFotaState = mStrPartnerStateEnum;
        mDualFotaInfo.agentVersion = mAgentVersion;
        mDualFotaInfo.partnerVersion = mClientVersion;
        mDualFotaInfo.agentAudioChannelSetting = mAgentAudioChannel;
        mDualFotaInfo.partnerAudioChannelSetting = mClientAudioChannel;
        mDualFotaInfo.agentCompanyName = mSingleFotaInfo.agentCompanyName;
        mDualFotaInfo.agentModelName = mSingleFotaInfo.agentModelName;
        mDualFotaInfo.agentReleaseDate = mSingleFotaInfo.agentReleaseDate;

        gLorvevel1562FotaListenerMgr.onDualFotaInfoUpdated(mDualFotaInfo);
    }

    public void setPartnerVersion(byte[] payload) {
        String partnerVer = Converter.byte2HexStr(payload).replace(" ", "");
        mClientVersion = Converter.hexStrToAsciiStr(partnerVer);
    }

    public void setPartnerRofsVersion(byte[] payload) {
        if(payload.length == 0) {
            mClientFsVersion ="Empty";
        }else{
            String partnerVer = Converter.byte2HexStr(payload).replace(" ", "");
            mClientFsVersion = Converter.hexStrToAsciiStr(partnerVer);
        }
        gLorvevel1562FotaListenerMgr.onFileSystemVersionReceived(AgentPartnerEnum.PARTNER, mClientFsVersion);
    }

    /**
     * Same byte layout as setAgentFwInfo, stored in mDualFotaInfo's partner fields.
     */
    public void setPartnerFwInfo(byte[] payload) {

        if( payload.length > 20) {
            byte [] norDesp = new byte[6];
            byte [] releaseDate = new byte [3];
            byte [] companyName = new byte[20];
            byte [] modelName = new byte[20];


            System.arraycopy(payload, 0, norDesp, 0, 6);
            System.arraycopy(payload, 6, releaseDate, 0, 3);
            System.arraycopy(payload, 9, companyName, 0, Math.min(companyName.length, payload.length - 9));
            System.arraycopy(payload, 29, modelName, 0, Math.max(0, Math.min(modelName.length, payload.length - 29)));
            String strNameBuf = Converter.byte2HexStr(companyName).replace(" ", "");
            mDualFotaInfo.partnerCompanyName = Converter.hexStrToAsciiStr(strNameBuf);
            strNameBuf = Converter.byte2HexStr(modelName).replace(" ", "");
            mDualFotaInfo.partnerModelName = Converter.hexStrToAsciiStr(strNameBuf);
            mDualFotaInfo.partnerReleaseDate = releaseDate[0]+2000+"/"+releaseDate[1]+"/"+releaseDate[2];

            Converter.bytesToU16(norDesp[3],norDesp[2]);
            Converter.bytesToU16(norDesp[5],norDesp[4]);
        } else {
            String strNameBuf = Converter.byte2HexStr(payload).replace(" ", "");
            mDualFotaInfo.partnerModelName = Converter.hexStrToAsciiStr(strNameBuf);
        }
    }

    public void setPartnerAudioChannel(byte audioChannel) {
        mClientAudioChannel = audioChannel;
    }

    public void setFlashOperationAllowed(boolean isAllow){
        mIsFlashOperationAllowed = isAllow;
    }

    public void setFotaPartitionLength(int length){
        mFotaPartitionLength = length;
    }

    /**
     * Type 0 sets the agent file, 1 the partner file and 2 the file-system file, each with its
     * length. A null path or any other type returns false and changes nothing. File.length() gives
     * 0 for a missing file, so a wrong path still returns true.
     */
    protected boolean setInputFile(String fotaBinPath, int type) {
        Log.e("Lorvevel1562FotaMgr-1004", "setInputFile()");
        Log.d(TAG, "filePath= " + fotaBinPath);
        Log.d(TAG, "type= " + type);
        boolean isSuccess = true;
        if(fotaBinPath == null){
            Log.e(TAG, "filePath is null");

            return false;
        }

        if(type == 0 || type == 1  || type == 2){
            switch (type){
                // Agent
                case 0:
                    Log.d(TAG, "fota Agent bin: " + fotaBinPath);
                    mFotaAgentBinFile = new File(fotaBinPath);
                    mFotaAgentInputStreamSize = mFotaAgentBinFile.length();
                    Log.d(TAG, "fota Agent bin size: " + mFotaAgentInputStreamSize);
                    break;
                // Partner
                case 1:
                    Log.d(TAG, "fota Partner bin: " + fotaBinPath);
                    mFotaPartnerBinFile = new File(fotaBinPath);
                    mFotaPartnerInputStreamSize = mFotaPartnerBinFile.length();
                    Log.d(TAG, "fota Partner bin size: " + mFotaPartnerInputStreamSize);
                    break;
                // File System
                case 2:
                    Log.d(TAG, "fota file system bin: " + fotaBinPath);
                    mFotaFileSystemBinFile = new File(fotaBinPath);
                    mFotaFileSystemInputStreamSize = mFotaFileSystemBinFile.length();
                    Log.d(TAG, "fota file system bin size: " + mFotaFileSystemInputStreamSize);
                    break;
            }
        }else{
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Also reports the new value to listeners at once.
     */
    public void setNeedToUpdateFileSystem(boolean needUpdate) {
        mIsNeedToUpdateFileSystem = needUpdate;
        Log.d(TAG, "mIsNeedToUpdateFileSystem = " + mIsNeedToUpdateFileSystem);
        gLorvevel1562FotaListenerMgr.onFileSystemTypeReceived(mIsNeedToUpdateFileSystem);
    }

    /**
     * The total counts every queued stage, the head included, and the head starts immediately. The
     * queue must not be empty, because a null head would throw on start().
     */
    protected void startPollStageQueue(){
        mIsBusy = true;
        mTotalStageCount = mStagesQueue.size();
        mCompletedStageCount = 0;
        mCurrentStage = mStagesQueue.poll();

        mCurrentStage.start();
    }

    public void addListener(String key, Lorvevel1562FotaListener lorvevelFotaProviderFotaListener) {
        gLorvevel1562FotaListenerMgr.addListener(key, lorvevelFotaProviderFotaListener);
    }

    public void removeListener(String key) {
        gLorvevel1562FotaListenerMgr.removeListener(key);
    }


    /**
     * errorIdx is an ordinal position in FotaErrorEnum; an index at or past its length gives
     * "Unknown Error".
     */
    public String findErrorMsg(int errorIdx) {
        FotaErrorEnum[] fotaErrorEnumValues = FotaErrorEnum.values();

        if (errorIdx >= fotaErrorEnumValues.length) {
            return "Unknown Error";
        }

        return FotaErrorMsg.findErrorMsg(fotaErrorEnumValues[errorIdx]);
    }

    protected boolean isBackgroundMode() {
        return mBackgroundMode;
    }

    /**
     * Keeps both settings objects in step: active FOTA is enabled exactly when background mode is
     * off.
     */
    public void setBackgroundMode(boolean backgroundMode) {
        mBackgroundMode = backgroundMode;
        mFotaSingleSettings.enableActiveFota = !mBackgroundMode;
        mFotaDualSettings.enableActiveFota = !mBackgroundMode;
    }

    public void setSmartPhoneBleInfo(byte[] smartPhoneBleAddr, byte smartPhoneBleAddrType ) {
        mSmartPhoneBleAddr = smartPhoneBleAddr;
        mSmartPhoneBleAddrType = smartPhoneBleAddrType;
    }

    /**
     * Default wait for a reply is 6 s; onHostInitialized uses 2 s instead.
     */
    public void startRspTimer() {
        startRspTimer(6* 1000);
    }

    /**
     * Cancels any running response timer first, so at most one RetryTask is pending at a time.
     */
    public void startRspTimer(int delayTime) {
        Log.d(TAG, "startRspTimer");
        synchronized(mTimerLock) {
            stopRspRelatedTimer();
            Log.d(TAG, "new mTimerForRspTimeout");
            mTimerForRspTimeout  = new Timer();
            mTimerTaskForRspTimeout =   new RetryTask();
            mTimerForRspTimeout.schedule(mTimerTaskForRspTimeout, delayTime);
        }
    }

    /**
     * Cancels both the Timer and its task and nulls them, so a later start begins from a clean
     * state; it runs whether or not the caller holds mFlowLock.
     */
    void stopRspRelatedTimer(){
        Log.d(TAG, "stopRspRelatedTimer");
        synchronized (mTimerLock) {
            if (mTimerForRspTimeout != null) {
                mTimerForRspTimeout.cancel();
                mTimerForRspTimeout = null;
                Log.d(TAG, "mTimerForRspTimeout.cancel()");
            }
            if (mTimerTaskForRspTimeout != null) {
                mTimerTaskForRspTimeout.cancel();
                mTimerTaskForRspTimeout = null;
                Log.d(TAG, "mTimerTaskForRspTimeout.cancel()");
            }
        }
    }

    /**
     * Fires DelayedCmdTask once after delayTime milliseconds; starting again cancels the earlier
     * one.
     */
    public void startDelayedCmdTimer(int delayTime) {
        Log.d(TAG, "startDelayedCmdTimer");
        synchronized (mDelayedCmdTimerLock) {
            stopDelayedCmdTimer();
            Log.d(TAG, "new mTimerForDelayedCmd");
            mTimerForDelayedCmd = new Timer();
            mTimerTaskForDelayedCmd = new DelayedCmdTask();
            mTimerForDelayedCmd.schedule(mTimerTaskForDelayedCmd, delayTime);
        }
    }

    void stopDelayedCmdTimer() {
        Log.d(TAG, "stopDelayedCmdTimer");
        synchronized (mDelayedCmdTimerLock) {
            if (mTimerForDelayedCmd != null) {
                mTimerForDelayedCmd.cancel();
                mTimerForDelayedCmd = null;
                Log.d(TAG, "canceled mTimerForDelayedCmd");
            }
            if (mTimerTaskForDelayedCmd != null) {
                mTimerTaskForDelayedCmd.cancel();
                mTimerTaskForDelayedCmd = null;
                Log.d(TAG, "canceled mTimerTaskForDelayedCmd");
            }
        }
    }

    /**
     * Runs on the timer thread under mFlowLock. It sends the current stage's next commands, or
     * reports INTERRUPTED if there is no stage, then clears its own timer so
     * actionAfterStageNotCompleted can start a new one.
     */
    class DelayedCmdTask extends TimerTask {
        public void run() {
            Log.d(TAG, "DelayedCmdTask()");
            synchronized (mFlowLock) {
                if(mCurrentStage != null) {
                    Log.d(TAG, mCurrentStage.getClass().getSimpleName() +": send next cmd");
                    mCurrentStage.prePollCmdQueue();
                }else{
                    gLorvevel1562FotaListenerMgr.notifyAppListenerError(FotaStageEnum.None,FotaErrorEnum.INTERRUPTED);
                }

                stopDelayedCmdTimer();
            }
        }
    }

    /**
     * Fires when no reply arrived in time. Once the stage reaches its retry limit, the flow is
     * abandoned: the commit mark and busy flag are cleared and the stage's error is reported.
     * Otherwise outstanding commands are re-sent from a zeroed sent count. It does not restart its
     * own timer.
     */
    class RetryTask extends TimerTask {
        public void run() {
            Log.d(TAG, "start to check cmds need retry");
            // Like DelayedCmdTask, it holds mFlowLock so the stage cannot change under it.
            synchronized (mFlowLock) {
                if(mCurrentStage == null ){
                    return;
                }

                if(mCurrentStage.isRetryUpToLimit()){
                    FotaStage.gIsDoingCommit = false;
                    gLorvevel1562FotaListenerMgr.notifyAppListenerError(mCurrentStage.getFotaStageIndex(),mCurrentStage.getErrorCode());
                    mIsBusy = false;
                } else {
                    FotaStage.gSentCmdCount = 0;
                    mCurrentStage.prePollCmdQueue();
                }
            }
        }
    }

    /**
     * Agent preamble: a battery check, then a DSP suspend unless background mode is on.
     */
    private void configAgentReady(){
        mStagesQueue.offer(new FotaStage_00_GetBattery(this));
        if(!isBackgroundMode()) {
            mStagesQueue.offer(new FotaStage_SuspendDsp(this));
        }
    }

    /**
     * Partner preamble, which puts GetAvaDst ahead of the relay stages.
     */
    private void configPartnerReady(){
        mStagesQueue.offer(new FotaStage_00_GetAvaDst(this));
        mStagesQueue.offer(new FotaStage_00_GetBatteryRelay(this));
        if(!isBackgroundMode()) {
            mStagesQueue.offer(new FotaStage_SuspendDspRelay(this));
        }
    }

    // agent file system partition: query partition -> erase status -> compare -> lock/unlock -> erase -> write -> compare FS;
    // compare/erase/write stages can be skipped depending on the results of the earlier stages
    private void configUpdateAgentFileSystemStages(){
        mStagesQueue.offer(new FotaStage_00_QueryPartitionInfo(this, createQueryFileSystemPartitionInfo()));

        // The file-system stream is opened now, so setInputFile(path, 2) must already have run; a
        // failed open passes null to the stage.
        FotaStage_13_GetEraseStatus stage = new FotaStage_13_GetEraseStatus(this, getFotaFileSystemInputStream());

        FotaStage_14_ComparePartition secondStage =  new FotaStage_14_ComparePartition(this);

        FotaStage_01_Lock_Unlock thirdStage =  new FotaStage_01_Lock_Unlock(this, false);

        FotaStage_11_EraseFlashPartition forthStage =  new FotaStage_11_EraseFlashPartition(this);
        FotaStage_12_WriteFlash fifthStage =  new FotaStage_12_WriteFlash(this);

        // The erase-status stage can drop the compare stage, or both compare and erase. The
        // compare stage can drop erase, or erase and write under All_stages. Lock/unlock and the
        // final FS compare are in neither list.
        stage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, secondStage);
        stage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, secondStage);
        stage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, forthStage);

        secondStage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, forthStage);
        secondStage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, forthStage);
        secondStage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, fifthStage);

        mStagesQueue.offer(new FotaStage_00_FotaStart(this, new byte[]{(byte) 0xFF}));
        mStagesQueue.offer(stage);
        mStagesQueue.offer(secondStage);
        mStagesQueue.offer(thirdStage);
        mStagesQueue.offer(forthStage);
        mStagesQueue.offer(fifthStage);
        // Receives the file object held when the flow is configured.
        mStagesQueue.offer(new FotaStage_15_ComparePartitionFS(this, mFotaFileSystemBinFile));
    }

    // agent FOTA partition: query partition -> start transaction -> erase status -> compare -> lock/unlock
    // -> erase -> write -> check integrity -> write state
    private void configUpdateAgentFotaPartitionStages(boolean isTws){
        mStagesQueue.offer(new FotaStage_00_QueryPartitionInfo(this, createQueryFotaPartitionInfo()));

        // Reads mFotaAgentBinFile, so setInputFile(path, 0) must come first, as
        // startUpdateDualFotaPartition orders it.
        FotaStage_13_GetEraseStatus stage = new FotaStage_13_GetEraseStatus(this, getFotaAgentInputStream());

        FotaStage_14_ComparePartition secondStage =  new FotaStage_14_ComparePartition(this);

        FotaStage_01_Lock_Unlock thirdStage =  new FotaStage_01_Lock_Unlock(this, false);

        FotaStage_01_StartTranscation fothStage =  new FotaStage_01_StartTranscation(this);

        FotaStage_11_EraseFlashPartition fifthStage =  new FotaStage_11_EraseFlashPartition(this);

        FotaStage_12_WriteFlash sixthStage =  new FotaStage_12_WriteFlash(this);

        FotaStage_04_CheckIntegrityStorage seventhStage =  new FotaStage_04_CheckIntegrityStorage(this); // check integrity storage

        // 0x0311 ends a dual flow and 0x0211 a single one. A later state query turns them into
        // startTwsCommit (both sides at 0x0311) or startSingleCommit.
        FotaStage_WriteState lastStage =  isTws ? new FotaStage_WriteState(this, 0x0311)
                : new FotaStage_WriteState(this, 0x0211);


        stage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, secondStage);
        stage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, secondStage);
        stage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, fifthStage);

        secondStage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, fifthStage);
        secondStage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, fifthStage);
        secondStage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, sixthStage);

        mStagesQueue.offer(new FotaStage_00_FotaStart(this, new byte[]{(byte) 0xFF}));
        // The start-transaction stage is queued right after FotaStart, ahead of the erase-status
        // stage.
        mStagesQueue.offer(fothStage);
        mStagesQueue.offer(stage);
        mStagesQueue.offer(secondStage);
        mStagesQueue.offer(thirdStage);
        mStagesQueue.offer(fifthStage);
        mStagesQueue.offer(sixthStage);
        mStagesQueue.offer(seventhStage);
        mStagesQueue.offer(lastStage);
    }

    // partner file system partition, same flow as the agent one through relay commands
    protected void configUpdatePartnerFileSystemStages(){
        mStagesQueue.offer(new FotaStage_00_GetAvaDst(this));
        mStagesQueue.offer(new FotaStage_00_QueryPartitionInfoRelay(this, createQueryFileSystemPartitionInfo()));

        FotaStage_23_GetEraseStatusRelay stage = new FotaStage_23_GetEraseStatusRelay(this, getFotaFileSystemInputStream());

        FotaStage_24_ComparePartitionRelay secondStage =  new FotaStage_24_ComparePartitionRelay(this);

        FotaStage_01_Lock_UnlockRelay thirdStage =  new FotaStage_01_Lock_UnlockRelay(this, false);

        FotaStage_21_EraseFlashPartitionRelay forthStage =  new FotaStage_21_EraseFlashPartitionRelay(this);

        FotaStage_22_WriteFlashRelay fifthStage =  new FotaStage_22_WriteFlashRelay(this);

        stage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, secondStage);
        stage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, secondStage);
        stage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, forthStage);

        secondStage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, forthStage);
        secondStage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, forthStage);
        secondStage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, fifthStage);

        mStagesQueue.offer(new FotaStage_00_FotaStartRelay(this, new byte[]{(byte) 0xFF}));
        mStagesQueue.offer(stage);
        mStagesQueue.offer(secondStage);
        mStagesQueue.offer(thirdStage);
        mStagesQueue.offer(forthStage);
        mStagesQueue.offer(fifthStage);
        mStagesQueue.offer(new FotaStage_25_ComparePartitionFSRelay(this, mFotaFileSystemBinFile));
    }

    // partner FOTA partition, same flow as the agent one through relay commands
    protected void configUpdatePartnerFotaPartitionStages(){
        mStagesQueue.offer(new FotaStage_00_GetAvaDst(this));
        mStagesQueue.offer(new FotaStage_00_QueryPartitionInfoRelay(this, createQueryFotaPartitionInfo()));

        // Reads mFotaPartnerBinFile, so setInputFile(path, 1) must come first.
        FotaStage_23_GetEraseStatusRelay stage = new FotaStage_23_GetEraseStatusRelay(this, getFotaPartnerInputStream());

        FotaStage_24_ComparePartitionRelay secondStage =  new FotaStage_24_ComparePartitionRelay(this);

        FotaStage_01_Lock_UnlockRelay thirdStage =  new FotaStage_01_Lock_UnlockRelay(this, false);

        FotaStage_01_StartTranscationRelay forthStage =  new FotaStage_01_StartTranscationRelay(this);

        FotaStage_21_EraseFlashPartitionRelay fifthStage =  new FotaStage_21_EraseFlashPartitionRelay(this);

        FotaStage_22_WriteFlashRelay sixthStage =  new FotaStage_22_WriteFlashRelay(this);

        FotaStage_04_CheckIntegrityStorageRelay seventhStage =  new FotaStage_04_CheckIntegrityStorageRelay(this); // check integrity storage

        // As for the agent: 0x0311 leads to a TWS commit, 0x0211 to startSingleCommit.
        FotaStage_WriteStateRelay lastStage =  new FotaStage_WriteStateRelay(this, mIsTws ? 0x0311 : 0x0211);

        stage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, secondStage);
        stage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, secondStage);
        stage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, fifthStage);

        secondStage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, fifthStage);
        secondStage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, fifthStage);
        secondStage.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, sixthStage);

        mStagesQueue.offer(new FotaStage_00_FotaStartRelay(this, new byte[]{(byte) 0xFF}));
        mStagesQueue.offer(forthStage);
        mStagesQueue.offer(stage);
        mStagesQueue.offer(secondStage);
        mStagesQueue.offer(thirdStage);
        mStagesQueue.offer(fifthStage);
        mStagesQueue.offer(sixthStage);
        mStagesQueue.offer(seventhStage);
        mStagesQueue.offer(lastStage);
    }

    /**
     * Both sides take the same file-system image and end in state 0x0322, the pair
     * handleTwsQueriedStates turns into startTwsReset. The closing state queries read both states
     * back, agent first.
     */
    private void startUpdateDualFileSystemPartition(String fotaBinPath, boolean needReset) {
        Log.d(TAG, "startUpdateDualFileSystemPartition");
        Log.d(TAG, "filePath: " + fotaBinPath);

        setInputFile(fotaBinPath,2);
        renewStageQueue();

        configAgentReady();
        configPartnerReady();
        configUpdateAgentFileSystemStages();
        configUpdatePartnerFileSystemStages();

        mStagesQueue.offer(new FotaStage_WriteStateRelay(this, 0x0322));
        mStagesQueue.offer(new FotaStage_WriteState(this, 0x0322));


        mStagesQueue.offer(new FotaStage_06_StopRelay(this, new byte[]{(byte) 0xFF}, (byte) 4));
        mStagesQueue.offer(new FotaStage_06_Stop(this, new byte[]{(byte) 0xFF}, (byte) 4));

        mStagesQueue.offer(new FotaStage_00_QueryState(this, new byte[]{(byte) 0xFF}));
        mStagesQueue.offer(new FotaStage_00_QueryStateRelay(this, new byte[]{(byte) 0xFF}));

        startPollStageQueue();
    }

    /**
     * Here the partner preamble comes before the agent's. Each setInputFile runs just before the
     * stages that open its stream, and a stop pair and the state queries close the flow.
     */
    private void startUpdateDualFotaPartition(String fotaAgentBinPath, String fotaPartnerBinPath) {
        Log.d(TAG, "startUpdateDualFotaPartition");
        Log.d(TAG, "agentFilePath: " + fotaAgentBinPath);
        Log.d(TAG, "partnerFilePath: " + fotaPartnerBinPath);

        renewStageQueue();

        configPartnerReady();
        configAgentReady();

        setInputFile(fotaAgentBinPath,0);
        configUpdateAgentFotaPartitionStages(true);

        setInputFile(fotaPartnerBinPath,1);
        configUpdatePartnerFotaPartitionStages();

        byte payloadId = (byte) 0xFF;

        mStagesQueue.offer(new FotaStage_06_StopRelay(this, new byte[]{payloadId}, (byte) 4));
        mStagesQueue.offer(new FotaStage_06_Stop(this, new byte[]{payloadId}, (byte) 4));


        mStagesQueue.offer(new FotaStage_00_QueryState(this, new byte[]{(byte) 0xFF}));
        mStagesQueue.offer(new FotaStage_00_QueryStateRelay(this, new byte[]{(byte) 0xFF}));

        startPollStageQueue();
    }


    /**
     * Ends in 0x0222, which handleQueriedStates turns into startSingleReset on mTargetRole's side.
     * A device id matching neither role leaves the queue empty.
     */
    private boolean startUpdateSingleFileSystemPartition(String fotaBinPath, boolean needReset, byte targetDeviceId) {
        Log.d(TAG, "startUpdateSingleFileSystemPartition()");

        if (!setInputFile(fotaBinPath,2)) {
            return false;
        }
        renewStageQueue();

        if(targetDeviceId == AgentPartnerEnum.AGENT.getId()){

            mTargetRole = AgentPartnerEnum.AGENT;
            configAgentReady();
            configUpdateAgentFileSystemStages();
            mStagesQueue.offer(new FotaStage_WriteState(this, 0x0222));

            byte payloadId = (byte) 0xFF;


            mStagesQueue.offer(new FotaStage_06_Stop(this, new byte[]{payloadId}, (byte) 4));
            mStagesQueue.offer(new FotaStage_00_QueryState(this, new byte[]{(byte) 0xFF}));

        }

        if( targetDeviceId == AgentPartnerEnum.PARTNER.getId()) {

            mTargetRole = AgentPartnerEnum.PARTNER;
            configPartnerReady();
            configUpdatePartnerFileSystemStages();

            mStagesQueue.offer(new FotaStage_WriteStateRelay(this, 0x0222));

            byte payloadId = (byte) 0xFF;

            mStagesQueue.offer(new FotaStage_06_StopRelay(this, new byte[]{payloadId}, (byte) 4));
            mStagesQueue.offer(new FotaStage_00_QueryStateRelay(this, new byte[]{(byte) 0xFF}));
        }

        startPollStageQueue();

        return true;

    }



    private boolean startUpdateSingleFotaPartition(String fotaBinPath, byte targetDeviceId) {
        Log.d(TAG, "startUpdateSingleFotaPartition()");

        // The device id doubles as the setInputFile type, so an id other than 0, 1 or 2 returns
        // false before the queue is renewed.
        if (!setInputFile(fotaBinPath,targetDeviceId)) {
            return false;
        }
        renewStageQueue();
        if( targetDeviceId == AgentPartnerEnum.AGENT.getId()) {
            mTargetRole = AgentPartnerEnum.AGENT;
            configAgentReady();
            configUpdateAgentFotaPartitionStages(false);


            byte payloadId = (byte) 0xFF;

            mStagesQueue.offer(new FotaStage_06_Stop(this, new byte[]{payloadId}, (byte) 4));

            mStagesQueue.offer(new FotaStage_00_QueryState(this, new byte[]{(byte) 0xFF}));
        }

        if( targetDeviceId == AgentPartnerEnum.PARTNER.getId()) {
            mTargetRole = AgentPartnerEnum.PARTNER;
            configPartnerReady();
            configUpdatePartnerFotaPartitionStages();

            byte payloadId = (byte) 0xFF;

            mStagesQueue.offer(new FotaStage_06_StopRelay(this, new byte[]{payloadId}, (byte) 4));

            mStagesQueue.offer(new FotaStage_00_QueryStateRelay(this, new byte[]{(byte) 0xFF}));
        }

        startPollStageQueue();

        return true;
    }

    protected void startTwsCommit(int batteryThrd) {
        mBatteryThrd = batteryThrd;
        startTwsCommit();
    }

    /**
     * The battery check, then the commit, each sent to the partner first; renewStageQueue also
     * resets the completed count when an old queue existed.
     */
    protected void startTwsCommit() {
        Log.d(TAG, "startTwsCommit");
        renewStageQueue();
        FotaStage.gSentCmdCount = 0;

        // GetBatteryLevel -> Commit
        mStagesQueue.offer(new FotaStage_00_GetBatteryRelay(this));
        mStagesQueue.offer(new FotaStage_00_GetBattery(this));

        mStagesQueue.offer(new FotaStage_05_CommitRelay(this));
        mStagesQueue.offer(new FotaStage_05_Commit(this));

        startPollStageQueue();
    }

    protected void startTwsReset(int batteryThrd) {
        mBatteryThrd = batteryThrd;
        startTwsReset();
    }

    /**
     * The same partner-first order for the reset: battery check, start transaction, then detach
     * reset.
     */
    protected void startTwsReset(){
        Log.d(TAG, "startTwsReset");
        renewStageQueue();
        FotaStage.gSentCmdCount = 0;

        // GetBatteryLevel -> StartTransaction -> DetachReset
        mStagesQueue.offer(new FotaStage_00_GetBatteryRelay(this));
        mStagesQueue.offer(new FotaStage_00_GetBattery(this));

        mStagesQueue.offer(new FotaStage_01_StartTranscationRelay(this));
        mStagesQueue.offer(new FotaStage_01_StartTranscation(this));

        mStagesQueue.offer(new FotaStage_05_DetachResetRelay(this));
        mStagesQueue.offer(new FotaStage_05_DetachReset(this));
        startPollStageQueue();
    }

    public void startSingleCommit(int batteryThrd) {
        mBatteryThrd = batteryThrd;
        startSingleCommit();
    }

    public void startSingleCommit(){
        Log.d(TAG, "startSingleCommit");
        //Get battery -> commit
        renewStageQueue();
        FotaStage.gSentCmdCount = 0;

        // PARTNER picks relay stages; AGENT or a null role picks direct stages.
        if( mTargetRole == AgentPartnerEnum.PARTNER) {
            mStagesQueue.offer(new FotaStage_00_GetBatteryRelay(this));
            mStagesQueue.offer(new FotaStage_05_CommitRelay(this));


        } else {
            mStagesQueue.offer(new FotaStage_00_GetBattery(this));
            mStagesQueue.offer(new FotaStage_05_Commit(this));
        }
        // Started directly instead of through startPollStageQueue, so mIsBusy keeps its previous
        // value.
        mTotalStageCount = mStagesQueue.size();
        mCurrentStage = mStagesQueue.poll();

        mCurrentStage.start();
    }

    public void startSingleReset(int batteryThrd){
        mBatteryThrd = batteryThrd;
        startSingleReset();
    }

    /**
     * Started directly like startSingleCommit, so mIsBusy keeps its previous value.
     */
    public void startSingleReset(){
        Log.d(TAG, "startSingleReset");
        //Get battery -> start transaction -> detach reset
        renewStageQueue();
        FotaStage.gSentCmdCount = 0;

        // Partner should query battery then do reset
        if( mTargetRole == AgentPartnerEnum.PARTNER) {
            mStagesQueue.offer(new FotaStage_00_GetBatteryRelay(this));
            mStagesQueue.offer(new FotaStage_01_StartTranscationRelay(this));
            mStagesQueue.offer(new FotaStage_05_DetachResetRelay(this));

        } else {
            mStagesQueue.offer(new FotaStage_00_GetBattery(this));
            mStagesQueue.offer(new FotaStage_01_StartTranscation(this));
            mStagesQueue.offer(new FotaStage_05_DetachReset(this));
        }
        mTotalStageCount = mStagesQueue.size();
        mCurrentStage = mStagesQueue.poll();

        mCurrentStage.start();
    }

    /**
     * A null or empty path returns false before the queue is touched, a file with no NV keys
     * (unreadable or cut) after. Each NV key gets a reclaim stage followed by its write.
     */
    private boolean startUpdateSingleNvr(String nvrBinFilePath, byte targetDeviceId) {
        Log.d(TAG, "startUpdateSingleNvr");
        if( nvrBinFilePath == null || nvrBinFilePath.isEmpty()) {
            Log.e(TAG, "nvrBinFilePath is invalid");
            return false;
        }
        renewStageQueue();

        NvrBinParser nvrBinParser = new NvrBinParser(nvrBinFilePath);

        nvrBinParser.startParse();
        List<NvrDescriptor> listNvrDescriptor = nvrBinParser.getListNvrDescriptor();

        if(listNvrDescriptor != null) {
            if(!isBackgroundMode()) {

                // Suspends DSP
                mStagesQueue.offer(new FotaStage_SuspendDsp(this));
            }

            // An id matching neither role writes nothing, yet the ternary below still queues the
            // agent's DetachReset.
            for (NvrDescriptor nvrDescriptor: listNvrDescriptor) {
                if( targetDeviceId == AgentPartnerEnum.AGENT.getId())
                {
                    // reclaim space for the NV key, then write it
                    mStagesQueue.offer(new FotaStage_ReclaimNvkey(this, (short) nvrDescriptor.getNvValue().length));
                    mStagesQueue.offer(new FotaStage_WriteNV(this, nvrDescriptor.getNvKey(), nvrDescriptor.getNvValue()));
                }

                if( targetDeviceId == AgentPartnerEnum.PARTNER.getId())
                {
                    // reclaim space for the NV key, then write it
                    mStagesQueue.offer(new FotaStage_ReclaimNvkeyRelay(this, (short) nvrDescriptor.getNvValue().length));
                    mStagesQueue.offer(new FotaStage_WriteNVRelay(this, nvrDescriptor.getNvKey(), nvrDescriptor.getNvValue()));
                }
            }
            // The target that took the NV keys is reset.
            mStagesQueue.offer(targetDeviceId == AgentPartnerEnum.PARTNER.getId()
                    ? new FotaStage_05_DetachResetRelay(this) : new FotaStage_05_DetachReset(this));
        } else {
            Log.e(TAG, "nvrBinFile has no NV keys");
            return false;
        }
        startPollStageQueue();
        return true;
    }

    /**
     * A null or empty path on either side returns with the queue untouched. Each file is parsed on
     * its own: a side whose file yields no list gets no DSP suspend, no writes and no reset, and
     * if neither file yields a list only GetAvaDst runs. The partner reset is queued before the
     * agent's.
     */
    private void startUpdateDualNvr(String strAgentNvr, String strClientNvr){
        if( strAgentNvr == null || strAgentNvr.isEmpty() || strClientNvr ==null || strClientNvr.isEmpty()) {
            return;
        }
        renewStageQueue();

        //Get AVA MDST
        mStagesQueue.offer(new FotaStage_00_GetAvaDst(this));


        NvrBinParser nvrBinParser = new NvrBinParser(strAgentNvr);

        nvrBinParser.startParse();
        List<NvrDescriptor> listNvrDescriptor = nvrBinParser.getListNvrDescriptor();

        if(listNvrDescriptor != null) {
            if(!isBackgroundMode()) {
                mStagesQueue.offer(new FotaStage_SuspendDsp(this));
            }
            for (NvrDescriptor nvrDescriptor: listNvrDescriptor) {

                // reclaim space for the NV key, then write it
                mStagesQueue.offer(new FotaStage_ReclaimNvkey(this, (short) nvrDescriptor.getNvValue().length));
                mStagesQueue.offer(new FotaStage_WriteNV(this, nvrDescriptor.getNvKey(), nvrDescriptor.getNvValue()));
            }
        }
        NvrBinParser nvrBinParserClient = new NvrBinParser(strClientNvr);
        nvrBinParserClient.startParse();
        List<NvrDescriptor> listNvrClientDescriptor = nvrBinParserClient.getListNvrDescriptor();
        if(listNvrClientDescriptor != null) {
            if(!isBackgroundMode()) {
                mStagesQueue.offer(new FotaStage_SuspendDspRelay(this));
            }
            for (NvrDescriptor nvrClientDescriptor: listNvrClientDescriptor) {

                // reclaim space for the NV key, then write it
                mStagesQueue.offer(new FotaStage_ReclaimNvkeyRelay(this, (short) nvrClientDescriptor.getNvValue().length));
                mStagesQueue.offer(new FotaStage_WriteNVRelay(this, nvrClientDescriptor.getNvKey(), nvrClientDescriptor.getNvValue()));
            }
        }
        if(listNvrClientDescriptor != null) {
            mStagesQueue.offer(new FotaStage_05_DetachResetRelay(this));
        }

        if(listNvrDescriptor != null) {
            mStagesQueue.offer(new FotaStage_05_DetachReset(this));
        }
        startPollStageQueue();
    }

    /**
     * Queues the item on the scheduler, whose listener passes the updated bytes on to
     * sendDataListener.
     */
    public void sendData(TxScheduler.ITxScheduledData itxData) {
        txScheduler.scheduleData(itxData);
    }


    /**
     * Package-private transport hook, null until setSendDataListener is called.
     */
    SendDataListener sendDataListener;

    public void setSendDataListener(SendDataListener sendDataListener) {
        this.sendDataListener = sendDataListener;
    }
}
