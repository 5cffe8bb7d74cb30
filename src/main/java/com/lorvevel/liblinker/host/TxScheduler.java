/*
 * Sends outgoing byte packets one at a time from three priority queues through a single listener.
 * scheduleData queues an item and calls process. Under mFlowLock, process picks a queue by weight
 * and hands the item's bytes to onScheduleUpdated. For High or Middle items, it then holds the
 * lock until notifyScheduleComplete receives the item's locker key, or until a 20-second timer
 * fires onScheduleTimeout.
 */
package com.lorvevel.liblinker.host;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lorvevel.liblinker.constant.TxSchedulePriority;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TxScheduler {
    private final String TAG = "LorvevelTxScheduler";
    private ConcurrentLinkedQueue<ITxScheduledData> mTxQueueHigh = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<ITxScheduledData> mTxQueueMiddle = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<ITxScheduledData> mTxQueueLow = new ConcurrentLinkedQueue<>();
    private final int LOCKER_TIMEOUT_MS = 20000;
    final int DEFAULT_WEIGHT_HIGH = 10;
    final int DEFAULT_WEIGHT_MIDDLE = 5;
    final int DEFAULT_WEIGHT_LOW = 1;
    /**
     * Each weight starts at its default. When another queue is served, a non-empty queue's weight
     * rises (High by 5, the others by 1), and the queue that was served resets to its default.
     */
    private int mWeightTxHigh = DEFAULT_WEIGHT_HIGH;
    private int mWeightTxMiddle = DEFAULT_WEIGHT_MIDDLE;
    private int mWeightTxLow = DEFAULT_WEIGHT_LOW;
    /**
     * Item waiting for completion, guarded by mFlowLock; while it is non-null, process() sends
     * nothing.
     */
    ITxScheduledData mCurrentTxData;
    Timer mLockTimer;

    Object mFlowLock = new Object();

    protected Context mCtx;
    TxScheduleListener mTxScheduleListener;

    public TxScheduler(Context context, TxScheduleListener listener) {
        mCtx = context;
        mTxScheduleListener = listener;
    }

    public void scheduleData(ITxScheduledData txData) {
        TxSchedulePriority scheduledPri = txData.getPriority();
        switch (scheduledPri) {
            case High:
                mTxQueueHigh.add(txData);
                synchronized (mFlowLock) {
                    // A new High item with the same locker key as the in-flight item frees the
                    // lock at once, so it can be sent without waiting for completion or timeout.
                    if (mCurrentTxData != null && mCurrentTxData.getLockerKey().equals(txData.getLockerKey())) {
                        stopLockTimer();
                        mCurrentTxData = null;
                    }
                    // This break sits inside the synchronized block but still leaves the switch,
                    // so High does not fall through into Middle.
                    break;
                }
            case Middle:
                mTxQueueMiddle.add(txData);
                break;
            case Low:
                mTxQueueLow.add(txData);
                break;
        }
        process();
    }


    public void notifyScheduleComplete(String key) {
        Log.d(TAG, "unlockScheduler()");
        // Only a key equal to the in-flight item's locker key releases it and triggers the next
        // send; any other key, or a call with nothing in flight, is ignored.
        synchronized (mFlowLock) {
            if (mCurrentTxData == null) {
                Log.d(TAG, "mCurrentTxData == null");
            } else {
                String lockerKeyInQueue = mCurrentTxData.getLockerKey();
                if (lockerKeyInQueue.equals(key)) {
                    Log.d(TAG, "mCurrentTxData.priority: " + mCurrentTxData.getPriority());
                    Log.d(TAG, "next");
                    stopLockTimer();
                    mCurrentTxData = null;
                    process();
                }
            }
        }
    }

    public void clear() {
        Log.d(TAG, "clear()");
        // Drops the in-flight item and its timer but keeps queued items; process() is not called,
        // so they wait for the next scheduleData.
        synchronized (mFlowLock) {
            stopLockTimer();
            mCurrentTxData = null;
        }
    }

    class ExecuteNextProcess extends Thread {
        @Override
        public void run() {
            Log.d(TAG, "delay 1 ms for next process()");
            SystemClock.sleep(1);
            process();
        }
    }

    private void process() {
        synchronized (mFlowLock) {
            if (mCurrentTxData != null) {
                Log.d(TAG, "mCurrentTxData != null");
                return;
            }
            // pick data which has highest weight. Then send it.
            if (!mTxQueueHigh.isEmpty() && mWeightTxHigh >= mWeightTxMiddle && mWeightTxHigh >= mWeightTxLow) {
                Log.d(TAG, "mTxQueueHigh");
                mCurrentTxData = mTxQueueHigh.poll();
                mWeightTxHigh = DEFAULT_WEIGHT_HIGH;
                addMiddleWeight();
                addLowWeight();
            } else if (!mTxQueueMiddle.isEmpty() && (mTxQueueLow.isEmpty() || (mWeightTxMiddle >= mWeightTxHigh && mWeightTxMiddle >= mWeightTxLow))) {
                Log.d(TAG, "mTxQueueMiddle");
                mCurrentTxData = mTxQueueMiddle.poll();
                addHighWeight();
                mWeightTxMiddle = DEFAULT_WEIGHT_MIDDLE;//Reset
                addLowWeight();
            } else if (!mTxQueueLow.isEmpty()) {
                Log.d(TAG, "mTxQueueLow");
                mCurrentTxData = mTxQueueLow.poll();
                addHighWeight();
                addMiddleWeight();
                mWeightTxLow = DEFAULT_WEIGHT_LOW;//Reset
            }

            if (mCurrentTxData != null) {

                Log.d(TAG, "mCurrentTxData lockerKey = " + mCurrentTxData.getLockerKey());

                byte[] txData = mCurrentTxData.getData();
                if (txData != null) {
                    mTxScheduleListener.onScheduleUpdated(txData);
                    // Only High and Middle items wait for completion; a Low item counts as done
                    // once it is handed to the listener.
                    if (mCurrentTxData.getPriority() != TxSchedulePriority.Low) {
                        startLockTimer(LOCKER_TIMEOUT_MS);
                    } else {
                        mCurrentTxData = null;
                    }
                } else {
                    // An item with no bytes is dropped without telling the listener.
                    Log.d(TAG, "txData is null");
                    mCurrentTxData = null;
                }
            } else {
                Log.d(TAG, "TxQueue is empty");
            }

            // When nothing holds the lock but data is still queued, another pass runs on a new
            // thread after 1 ms instead of recursing here, and that thread waits for mFlowLock.
            if ((mCurrentTxData == null) &&
                    (!mTxQueueHigh.isEmpty() || !mTxQueueMiddle.isEmpty() || !mTxQueueLow.isEmpty())) {
                //Time to schedule next data
                new ExecuteNextProcess().start();
            }
        }
        Log.d(TAG, "process done");
    }

    void addHighWeight() {
        if (!mTxQueueHigh.isEmpty()) {
            mWeightTxHigh += 5;
        }
    }

    void addMiddleWeight() {
        if (!mTxQueueMiddle.isEmpty()) {
            mWeightTxMiddle++;
        }
    }

    void addLowWeight() {
        if (!mTxQueueLow.isEmpty()) {
            mWeightTxLow++;
        }
    }

    private class TimeoutTask extends TimerTask {
        /** The item this timer waits for: made in process(), under mFlowLock. */
        private final ITxScheduledData mTimedTxData = mCurrentTxData;

        @Override
        public void run() {
            Log.d(TAG, "TimeoutTask()");
            // Release the lock on timeout so queued data can be sent, unless the item completed
            // meanwhile and another one is in flight.
            synchronized (mFlowLock) {
                if (mCurrentTxData != mTimedTxData) return;
                mCurrentTxData = null;
            }
            // The timeout callback and the next pass run outside mFlowLock.
            mTxScheduleListener.onScheduleTimeout(mTimedTxData);
            process();
        }
    }

    private void stopLockTimer() {
        if (mLockTimer != null) {
            mLockTimer.cancel();
        }
    }

    private void startLockTimer(int timeoutMs) {
        stopLockTimer();
        // A cancelled Timer cannot schedule again, so each lock gets a fresh Timer after the
        // previous one is cancelled.
        mLockTimer = new Timer();
        mLockTimer.schedule(new TimeoutTask(), timeoutMs);
    }

    public interface TxScheduleListener {
        void onScheduleUpdated(byte[] data);

        void onScheduleTimeout(ITxScheduledData currentTxData);
    }

    public interface ITxScheduledData {
        byte[] getData();

        String getLockerKey();

        TxSchedulePriority getPriority();
    }
}
