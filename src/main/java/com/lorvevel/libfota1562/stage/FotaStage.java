package com.lorvevel.libfota1562.stage;

import android.util.Log;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libfota1562.AgentPartnerEnum;
import com.lorvevel.libfota1562.Converter;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.constant.RaceId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A stage places its commands, keyed, then sends them a window at a time; each answer marks its
 * command, and the stage is completed when every command succeeded. A stage that reaches the
 * partner (mIsRelay) wraps each command in a RACE relay and unwraps the partner's answer before
 * parsing it. The plain stages send one command of mRaceId with mPayload and check its status.
 */
public abstract class FotaStage implements ILorvevelFotaStage {
    protected String TAG = "FotaStage";

    /**
     * Set while a commit or reset is under way: the device reboots and the link drops.
     */
    public static boolean gIsDoingCommit = false;
    public static boolean gIsDeviceBusy = false;
    /**
     * Commands sent and not answered yet.
     */
    public static int gSentCmdCount = 0;
    /**
     * Per role (AgentPartnerEnum id): erase commands placed, write commands of the whole image,
     * write commands placed.
     */
    public static int[] gRealEraseCmdCount = new int[2];
    public static int[] gTotalWriteCmdCount = new int[2];
    public static int[] gRealWriteCmdCount = new int[2];

    /**
     * Per role: the image read by the erase-status stage, and per 4 KB block of it whether the
     * flash is erased there and whether it still has to be written. Compare, erase, write and the
     * integrity check work from these.
     */
    protected static byte[][] gFotaBin = new byte[2][];
    protected static boolean[][] gBlockErased = new boolean[2][];
    protected static boolean[][] gBlockToWrite = new boolean[2][];
    protected static final int BLOCK_SIZE = 0x1000;
    protected static final int WRITE_SIZE = 512;

    private static final int RETRY_LIMIT = 3;
    private static int gDelayPollTime = 100;
    private static int gPrePollSize = 4;

    protected Lorvevel1562FotaMgr mOtaMgr;
    protected int mRaceId;
    protected byte mRaceRespType = RaceId.TYPE_RESPONSE;
    protected int mRelayRaceId;
    protected byte mRelayRaceRespType;
    protected boolean mIsRelay = false;
    protected int mTargetRoleId = AgentPartnerEnum.AGENT.getId();
    protected FotaStageEnum mFotaStageIndex = FotaStageEnum.None;
    protected InputStream mInputStream;
    protected byte mStatusCode;
    protected byte[] mPayload = new byte[0];
    protected SKIP_TYPE mSkipType = SKIP_TYPE.None;

    protected Queue<RacePacket> mCmdPacketQueue = new ConcurrentLinkedQueue<>();
    protected Map<String, RacePacket> mCmdPacketMap = new ConcurrentHashMap<>();

    private final Map<SKIP_TYPE, LinkedList<FotaStage>> mStagesForSkip = new HashMap<>();
    private boolean mIsWaitingResp;
    private boolean mIsStopped;
    private boolean mIsErrorOccurred;
    private FotaErrorEnum mErrorCode = FotaErrorEnum.SUCCESS;
    private String mErrorMsg = "";
    private int mRetryCount;

    public FotaStage(Lorvevel1562FotaMgr otaMgr) {
        mOtaMgr = otaMgr;
    }

    public static void setDelayPollTime(int ms) {
        gDelayPollTime = ms;
    }

    public static int getDelayPollTime() {
        return gDelayPollTime;
    }

    public static void setPrePollSize(int size) {
        gPrePollSize = size;
    }

    public static int getPrePollSize() {
        return gPrePollSize;
    }

    @Override
    public void start() {
        Log.d(TAG, "start");
        gSentCmdCount = 0;
        mIsWaitingResp = true;
        genRacePackets();
        prePollCmdQueue();
    }

    public void genRacePackets() {
        placeCmd(newCmd(mPayload));
    }

    /**
     * A command of this stage's id, the partner's id for a relayed stage.
     */
    protected RacePacket newCmd(byte[] payload) {
        return new RacePacket(RaceId.TYPE_CMD, mIsRelay ? mRelayRaceId : mRaceId, payload);
    }

    protected void placeCmd(RacePacket cmd) {
        placeCmd(cmd, TAG);
    }

    protected void placeCmd(RacePacket cmd, String key) {
        RacePacket packet = mIsRelay ? createWrappedRelayPacket(cmd) : cmd;
        packet.setQueryKey(key);
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(key, packet);
    }

    protected RacePacket createWrappedRelayPacket(RacePacket cmd) {
        Dst dst = mOtaMgr.getAwsPeerDst();
        byte[] raw = cmd.getRaw();
        byte[] payload = new byte[raw.length + 2];
        payload[0] = dst.Type;
        payload[1] = dst.Id;
        System.arraycopy(raw, 0, payload, 2, raw.length);
        return new RacePacket(RaceId.TYPE_CMD, RaceId.RELAY, payload);
    }

    /**
     * Makes this stage reach the partner: its command goes inside a relay, answered by a relay
     * indication.
     */
    protected void relayToPartner(FotaStageEnum stageIndex) {
        mRelayRaceId = mRaceId;
        mRelayRaceRespType = mRaceRespType;
        mRaceId = RaceId.RELAY;
        mRaceRespType = RaceId.TYPE_INDICATION;
        mIsRelay = true;
        mTargetRoleId = AgentPartnerEnum.PARTNER.getId();
        mFotaStageIndex = stageIndex;
    }

    /**
     * Sends queued commands while fewer than the window are in flight. With nothing queued, the
     * commands still unanswered are sent again, as after a response timeout.
     */
    @Override
    public void prePollCmdQueue() {
        if (mCmdPacketQueue.isEmpty()) {
            for (RacePacket packet : mCmdPacketMap.values()) {
                if (packet.getPacketStatusEnum() == PacketStatusEnum.Sent) {
                    mCmdPacketQueue.offer(packet);
                }
            }
        }
        while (!mIsStopped && gSentCmdCount < gPrePollSize && !mCmdPacketQueue.isEmpty()) {
            RacePacket packet = mCmdPacketQueue.poll();
            packet.setPacketStatusEnum(PacketStatusEnum.Sent);
            gSentCmdCount++;
            mOtaMgr.sendData(packet);
        }
        mOtaMgr.startRspTimer();
    }

    @Override
    public boolean isExpectedResp(byte raceType, int raceId, byte[] packet) {
        if (raceType != mRaceRespType || raceId != mRaceId) {
            return false;
        }
        // relay answer: [dst type, dst id] then the partner's frame from byte 8
        return !mIsRelay || (packet.length > 13 && packet[9] == mRelayRaceRespType
                && Converter.bytesToU16(packet[13], packet[12]) == mRelayRaceId);
    }

    @Override
    public byte handleResp(int raceId, byte[] packet, byte raceType) {
        byte[] frame = mIsRelay ? Arrays.copyOfRange(packet, 8, packet.length) : packet;
        if (frame.length < 7) {
            return -4;
        }
        mStatusCode = frame[6];
        PacketStatusEnum result = parsePayloadAndCheckCompleted(mIsRelay ? mRelayRaceId : raceId, frame, mStatusCode, frame.length);
        return result == null ? -4 : mStatusCode;
    }

    /**
     * byteArray is the answer frame (the partner's, unwrapped, for a relayed stage): status at 6,
     * fields from 7.
     */
    public PacketStatusEnum parsePayloadAndCheckCompleted(int raceId, byte[] byteArray, byte status, int packetLength) {
        return updatePacketStatus(status);
    }

    protected PacketStatusEnum updatePacketStatus(byte status) {
        return updatePacketStatus(TAG, status);
    }

    /**
     * Marks the command under key with the answer's status. Busy answers (0xD0, 0xD1) queue it
     * again; any other failure is the stage's error. Returns null when no command under key waits.
     */
    protected PacketStatusEnum updatePacketStatus(String key, byte status) {
        RacePacket packet = mCmdPacketMap.get(key);
        if (packet == null || packet.getPacketStatusEnum() == PacketStatusEnum.Success) {
            return null;
        }
        if (status == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else if (status == (byte) 0xD0 || status == (byte) 0xD1) {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mCmdPacketQueue.offer(packet);
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
            if (!mIsErrorOccurred) {
                setError(FotaErrorEnum.ERROR_STATUS, TAG + ": status " + Converter.byte2HexStr(status));
            }
        }
        return packet.getPacketStatusEnum();
    }

    protected void setError(FotaErrorEnum errorCode, String msg) {
        Log.e(TAG, msg);
        mIsErrorOccurred = true;
        mErrorCode = errorCode;
        mErrorMsg = msg;
    }

    @Override
    public void stop() {
        mIsStopped = true;
        mCmdPacketQueue.clear();
    }

    @Override
    public boolean isStopped() {
        return mIsStopped;
    }

    @Override
    public boolean isWaitingResp() {
        return mIsWaitingResp;
    }

    @Override
    public boolean isErrorOccurred() {
        return mIsErrorOccurred;
    }

    @Override
    public FotaStageEnum getFotaStageIndex() {
        return mFotaStageIndex;
    }

    @Override
    public FotaErrorEnum getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String getErrorMsg() {
        return mErrorMsg;
    }

    @Override
    public int getCompletedTaskCount() {
        int count = 0;
        for (RacePacket packet : mCmdPacketMap.values()) {
            if (packet.getPacketStatusEnum() == PacketStatusEnum.Success) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getTotalTaskCount() {
        return mCmdPacketMap.size();
    }

    @Override
    public boolean isCompleted() {
        return !mCmdPacketMap.isEmpty() && getCompletedTaskCount() == mCmdPacketMap.size();
    }

    @Override
    public SKIP_TYPE getSkipType() {
        return mSkipType;
    }

    @Override
    public LinkedList<FotaStage> getStagesForSkip(SKIP_TYPE skipType) {
        return mStagesForSkip.get(skipType);
    }

    public void addStageForPartialSkip(SKIP_TYPE skipType, FotaStage stage) {
        LinkedList<FotaStage> stages = mStagesForSkip.get(skipType);
        if (stages == null) {
            stages = new LinkedList<>();
            mStagesForSkip.put(skipType, stages);
        }
        stages.add(stage);
    }

    @Override
    public boolean isCmdQueueEmpty() {
        return mCmdPacketQueue.isEmpty();
    }

    @Override
    public byte getRespType() {
        return mRaceRespType;
    }

    @Override
    public boolean isRetryUpToLimit() {
        if (++mRetryCount > RETRY_LIMIT) {
            setError(FotaErrorEnum.RESPONSE_TIMEOUT, TAG + ": no answer");
            return true;
        }
        return false;
    }

    /**
     * [count, recipients...]
     */
    protected static byte[] recipientList(byte[] recipients) {
        byte[] payload = new byte[recipients.length + 1];
        payload[0] = (byte) recipients.length;
        System.arraycopy(recipients, 0, payload, 1, recipients.length);
        return payload;
    }

    /**
     * [storage type, address (4), length (4)] on the partition last queried.
     */
    protected byte[] flashParam(int address, int length) {
        byte[] payload = new byte[9];
        payload[0] = mOtaMgr.getFotaStorageType();
        System.arraycopy(Converter.intToByteArray(address), 0, payload, 1, 4);
        System.arraycopy(Converter.intToByteArray(length), 0, payload, 5, 4);
        return payload;
    }

    protected static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8
                | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    protected static String key(int address) {
        return String.format("%08X", address);
    }

    protected static byte[] readAll(InputStream in) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                os.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            Log.e("FotaStage", "read: " + e.getMessage());
        }
        return os.toByteArray();
    }
}
