/*
 * Holds the shared state of a firmware update run in one process-wide instance: bin files and
 * input streams with their sizes for the agent, the partner and a file system image, single and
 * dual settings and info objects, a queue of stages with the current stage and progress counters,
 * and device values such as states, storage type, audio channels and versions. getInstance creates
 * the instance lazily and returns the same one on every later call.
 */
package com.lorvevel.libfota1562.model;

import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.libfota1562.stage.ILorvevelFotaStage;

import java.io.File;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class MgrFotaData {
    private static final String TAG = "MgrFotaData";
    public static final int ROM_START_ADDRESS = 0x00000000;
    protected int mAgentFotaState = 0xFFFF;
    protected int mPartnerFotaState = 0xFFFF;
    protected File mFotaPartnerBinFile;
    protected InputStream mFotaPartnerInputStream;
    protected long mFotaPartnerInputStreamSize;
    protected File mFotaAgentBinFile;
    protected InputStream mFotaAgentInputStream;
    protected long mFotaAgentInputStreamSize;
    // file system image for the agent device
    protected File mFotaFileSystemBinFile;
    protected InputStream mFotaFileSystemInputStream;
    protected long mFotaFileSystemInputStreamSize;
    protected boolean mIsTws = false;
    protected boolean mIsNeedToUpdateFileSystem;
    protected FotaSingleSettings mFotaSingleSettings = new FotaSingleSettings();
    protected FotaDualSettings mFotaDualSettings = new FotaDualSettings();
    protected FotaDualInfo mDualFotaInfo = new FotaDualInfo();
    protected FotaSingleInfo mSingleFotaInfo = new FotaSingleInfo();
    // for Stage
    public Queue<ILorvevelFotaStage> mStagesQueue;
    public ILorvevelFotaStage mCurrentStage;
    public int mTotalStageCount;
    public int mCompletedStageCount;
    protected boolean mIsFlashOperationAllowed = false;
    private int mFotaPartitionStartAddress = 0xFF;
    private byte mAgentFotaStorageType = (byte) 0xFF;
    private boolean mQueryAddressIsUnreasonable = false;
    private Dst mAwsPeerdst;
    /**
     * Both NV key maps start null, and nothing here creates them.
     */
    private ConcurrentHashMap<String, byte[]> mAgentReadNvkeyMap;
    private ConcurrentHashMap<String, byte[]> mPartnerReadNvkeyMap;
    /**
     * As a byte, -1 is 0xFF in two's complement.
     */
    private byte mAgentAudioChannel = -1;
    private byte mClientAudioChannel = -1;
    private boolean mBackgroundMode = false;
    private String mAgentVersion;
    private String mClientVersion;
    private String mStrAgentStateEnum;
    private String mStrPartnerStateEnum;

    private static Object gSingletonLock = new Object();
    private static MgrFotaData gSingletonInstance = null;

    /**
     * Every call takes the lock before reading the field, so concurrent first calls create only
     * one instance, and each caller sees it.
     */
    public static MgrFotaData getInstance() {

        synchronized (gSingletonLock) {
            if (null == gSingletonInstance) {
                gSingletonInstance = new MgrFotaData();
            }
        }

        return gSingletonInstance;
    }
}
