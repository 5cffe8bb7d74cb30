package com.dallelor.eqlibrary.gaiamanager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds GAIA requests for one transport, sends them through {@link #sendGAIAPacket(byte[])} and
 * routes the received packets: acknowledgements by status, other packets to
 * {@link #manageReceivedPacket(GaiaPacket)}. A request whose acknowledgement has not come after
 * {@link #ACKNOWLEDGEMENT_TIMEOUT_MS} is passed to {@link #hasNotReceivedAcknowledgementPacket(GaiaPacket)}.
 */
public abstract class AGaiaManager {

    private static final String TAG = "AGaiaManager";

    /** The vendor id of every packet this app sends. */
    public static final int VENDOR_ID = 0x000A;

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_NOT_SUPPORTED = 1;

    private static final long ACKNOWLEDGEMENT_TIMEOUT_MS = 5000;

    private final int mTransport;

    /** Requests still waiting for their acknowledgement, by command; a newer request replaces an older one. */
    private final Map<Integer, Runnable> mPendingRequests = new HashMap<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * @param transport 1 for BR/EDR, any other value for BLE.
     */
    public AGaiaManager(int transport) {
        mTransport = transport == GaiaPacket.TRANSPORT_BR_EDR ? GaiaPacket.TRANSPORT_BR_EDR : GaiaPacket.TRANSPORT_BLE;
    }

    public GaiaPacket createPacket(int command) {
        return createPacket(command, null);
    }

    public GaiaPacket createPacket(int command, byte[] payload) {
        return new GaiaPacket(mTransport, VENDOR_ID, command, payload);
    }

    /**
     * Sends the packet; a request then waits for its acknowledgement.
     */
    public void createRequest(final GaiaPacket packet) {
        if (!sendGAIAPacket(packet.getBytes())) {
            onSendingFailed(packet);
            return;
        }
        if (packet.isAcknowledgement()) {
            return;
        }
        final int command = packet.getCommand();
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                synchronized (mPendingRequests) {
                    if (mPendingRequests.get(command) != this) {
                        return;
                    }
                    mPendingRequests.remove(command);
                }
                hasNotReceivedAcknowledgementPacket(packet);
            }
        };
        synchronized (mPendingRequests) {
            Runnable previous = mPendingRequests.put(command, timeout);
            if (previous != null) {
                mHandler.removeCallbacks(previous);
            }
        }
        mHandler.postDelayed(timeout, ACKNOWLEDGEMENT_TIMEOUT_MS);
    }

    /**
     * Acknowledges a received packet with the given status, followed by value when there is one.
     */
    public void createAcknowledgmentRequest(GaiaPacket packet, int status, byte[] value) {
        int length = value == null ? 0 : value.length;
        byte[] payload = new byte[1 + length];
        payload[0] = (byte) status;
        if (length > 0) {
            System.arraycopy(value, 0, payload, 1, length);
        }
        createRequest(new GaiaPacket(mTransport, packet.getVendorId(),
                packet.getCommand() | GaiaPacket.ACKNOWLEDGMENT_MASK, payload));
    }

    /**
     * Handles a packet received from the device. A packet that no subclass manages is acknowledged
     * as not supported.
     */
    public void onReceiveGAIAPacket(byte[] data) {
        final GaiaPacket packet;
        try {
            packet = new GaiaPacket(mTransport, data);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Received bytes are not a GAIA packet: " + e.getMessage());
            return;
        }
        if (packet.isAcknowledgement()) {
            synchronized (mPendingRequests) {
                Runnable timeout = mPendingRequests.remove(packet.getCommand());
                if (timeout != null) {
                    mHandler.removeCallbacks(timeout);
                }
            }
            if (packet.getStatus() == STATUS_SUCCESS) {
                receiveSuccessfulAcknowledgement(packet);
            } else {
                receiveUnsuccessfulAcknowledgement(packet);
            }
        } else if (!manageReceivedPacket(packet)) {
            createAcknowledgmentRequest(packet, STATUS_NOT_SUPPORTED, null);
        }
    }

    protected abstract void receiveSuccessfulAcknowledgement(GaiaPacket packet);

    protected abstract void receiveUnsuccessfulAcknowledgement(GaiaPacket packet);

    /**
     * @return true when the packet, which is not an acknowledgement, has been handled.
     */
    protected abstract boolean manageReceivedPacket(GaiaPacket packet);

    protected abstract void hasNotReceivedAcknowledgementPacket(GaiaPacket packet);

    protected abstract void onSendingFailed(GaiaPacket packet);

    /**
     * Sends the bytes of a packet to the device.
     *
     * @return true when they were sent.
     */
    protected abstract boolean sendGAIAPacket(byte[] packet);
}
