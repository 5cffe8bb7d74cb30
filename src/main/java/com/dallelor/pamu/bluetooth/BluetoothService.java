/*
 * Connects to one device at a time: connectToDevice picks a transport, connect starts an RFCOMM
 * socket on a link thread or a GATT client, and every later outcome is handed to the main thread
 * through mMainHandler. State shared with other threads is volatile, and posted work checks that
 * its link is still current: the thread for RFCOMM, the BluetoothGatt object for BLE. Once
 * connected, bytes from the device are cut into frames and handed to onReceiveFrame. Upgrade
 * packets are routed to the nested UpgradeGaiaManager and UpgradeManager, and all other packets go
 * to the registered Handlers. Over BLE, outgoing bytes go through a queue that allows one
 * characteristic write at a time.
 */
package com.dallelor.pamu.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dallelor.eqlibrary.gaiamanager.AGaiaManager;
import com.dallelor.eqlibrary.models.equalizer.gatt.GATTServices;
import com.dallelor.eqlibrary.models.equalizer.gatt.GattServiceGaia;
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket;
import com.dallelor.pamu.utils.DigitalTrans;
import com.dallelor.pamu.utils.LogUtilsKt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import vmupgrade.UpgradeManager;

/**
 * The Bluetooth link to the earbuds: BR/EDR over RFCOMM (transport 1), BLE over GATT (transport 0).
 * <p>
 * Screens bind it through ServiceActivity and get its news as Messages on their Handlers:
 * 0 connection state (obj Integer, a BluetoothProfile state), 1 bond state (obj Integer),
 * 2 GATT support (obj GATTServices), 3 GAIA packet (obj byte[]), 4 GAIA ready, 5 GATT ready,
 * 6 GATT message (arg1 9: MTU request accepted, obj Boolean; arg1 10: MTU, obj Integer),
 * 7 upgrade message, 8 vendor or RACE frame (obj byte[]).
 * <p>
 * sendGAIAPacket writes raw bytes, whatever their format: GAIA packets, vendor frames and RACE
 * frames all go through it. The RFCOMM stream is cut into frames by their first byte:
 * 0xFF GAIA packet, 0xEF vendor frame (32-bit little-endian total length at bytes 8..11),
 * 0x05 RACE frame (16-bit little-endian length at bytes 2..3, counting the bytes after them).
 * A BLE notification is one frame.
 */
public class BluetoothService extends Service {

    private static final String TAG = "BluetoothService";

    public static final int MESSAGE_CONNECTION_STATE_HAS_CHANGED = 0;
    public static final int MESSAGE_DEVICE_BOND_STATE_HAS_CHANGED = 1;
    public static final int MESSAGE_GATT_SUPPORT = 2;
    public static final int MESSAGE_GAIA_PACKET = 3;
    public static final int MESSAGE_GAIA_READY = 4;
    public static final int MESSAGE_GATT_READY = 5;
    public static final int MESSAGE_GATT_MESSAGE = 6;
    public static final int MESSAGE_UPGRADE_MESSAGE = 7;
    public static final int MESSAGE_VENDOR_FRAME = 8;
    /** Taken by ServiceActivity, which calls connectFailed: the link could not be made. */
    public static final int MESSAGE_CONNECT_FAILED = -1;

    /** arg1 of MESSAGE_GATT_MESSAGE */
    public static final int GATT_MESSAGE_MTU_SUPPORTED = 9;
    public static final int GATT_MESSAGE_MTU_UPDATED = 10;

    /** The RFCOMM service record of the earbuds: the Serial Port Profile. */
    private static final UUID RFCOMM_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * Requested once GAIA notifications are on; the size the device accepts comes back through
     * onMtuChanged as GATT_MESSAGE_MTU_UPDATED.
     */
    private static final int MTU = 256;

    private static final int GAIA_FRAME_START = 0xFF;
    private static final int VENDOR_FRAME_START = 0xEF;
    /**
     * A vendor frame's header is bytes 0..11, and its last four bytes give the total length, so no
     * valid vendor frame is shorter than this.
     */
    private static final int VENDOR_FRAME_HEADER_LENGTH = 12;
    private static final int RACE_FRAME_START = 0x05;
    /**
     * A RACE frame's header is bytes 0..3; its length field counts only the bytes after this
     * header.
     */
    private static final int RACE_FRAME_HEADER_LENGTH = 4;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Copy-on-write, so the loop in sendMessageToHandlers is not disturbed by addHandler or
     * removeHandler calls made while it runs.
     */
    private final List<Handler> mHandlers = new CopyOnWriteArrayList<>();
    /** Every change of the link runs on the main thread. */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private BluetoothAdapter mBtAdapter;
    private volatile BluetoothDevice mDevice;
    /**
     * -1 until the first connectToDevice. It is kept after a disconnect, so reconnectToDevice and
     * the upgrade's reconnection use the same transport again.
     */
    private volatile int mTransport = -1;
    private volatile int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private volatile boolean mIsGaiaReady = false;

    // BR/EDR: the socket of the current link, and its thread, which tells the current link from an
    // older one
    private volatile BluetoothSocket mSocket;
    /**
     * Set on the main thread only once the socket has connected; while it is null, sendGAIAPacket
     * over BR/EDR returns false.
     */
    private volatile OutputStream mOutputStream;
    /**
     * Compared by identity in the link thread's loop and in every Runnable it posts. Once
     * closeLink clears it or a newer link replaces it, the old thread stops reading and its
     * results are dropped.
     */
    private volatile Thread mLinkThread;

    // BLE: the GATT client of the current link, and the packets waiting to be written one by one
    private BluetoothGatt mGatt;
    private final GATTServices mGattServices = new GATTServices();
    /**
     * Guarded by its own lock, because sendGAIAPacket may add to it from any thread while
     * writeNextPacket polls it on the main thread.
     */
    private final ArrayDeque<byte[]> mWriteQueue = new ArrayDeque<>();
    /**
     * True from an accepted writeCharacteristic until its onCharacteristicWrite, so only one GATT
     * write is outstanding at a time.
     */
    private boolean mIsWriting = false;

    /**
     * onBind returns this, giving bound clients in the same process the service object itself.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * Only bond changes of the current device are passed on. Devices are compared by address,
     * because another BluetoothDevice object can stand for the same device.
     */
    private final BroadcastReceiver mBondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothDevice current = mDevice;
            if (device != null && current != null && device.getAddress().equals(current.getAddress())) {
                // An intent without the extra is reported as BOND_NONE.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                sendMessageToHandlers(MESSAGE_DEVICE_BOND_STATE_HAS_CHANGED, 0, state);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Null on hardware without Bluetooth; connectToDevice then refuses every call.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Registered for the service's whole lifetime; onDestroy unregisters it.
        registerReceiver(mBondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Drops the link first, so no socket, link thread or GATT client outlives the service.
        disconnectDevice();
        unregisterReceiver(mBondStateReceiver);
        super.onDestroy();
    }

    public void addHandler(Handler handler) {
        // A Handler added twice would otherwise get each message twice.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        mHandlers.remove(handler);
    }

    // region Link

    /**
     * Connects to a device, unless the link to it is already there or being made.
     *
     * @param transport 0 BLE, 1 BR/EDR.
     * @return false when no connection can be tried: Bluetooth off, no valid address, no transport.
     */
    public boolean connectToDevice(String address, int transport) {
        // Bluetooth is off, the address is malformed, or the transport is neither 0 nor 1.
        if (mBtAdapter == null || !mBtAdapter.isEnabled() || address == null
                || !BluetoothAdapter.checkBluetoothAddress(address)
                || (transport != GaiaPacket.TRANSPORT_BLE && transport != GaiaPacket.TRANSPORT_BR_EDR)) {
            return false;
        }
        BluetoothDevice current = mDevice;
        if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
            // The same address and transport while connecting or connected keeps that link and
            // counts as success; any other target drops the old link first.
            if (current != null && current.getAddress().equals(address) && mTransport == transport) {
                return true;
            }
            disconnectDevice();
        }
        // For example, connectToDevice("00:11:22:33:44:55", 1) stores that device and BR/EDR, and
        // connect opens an RFCOMM socket to it.
        mDevice = mBtAdapter.getRemoteDevice(address);
        mTransport = transport;
        return connect();
    }

    /**
     * Makes the link to the last device again, dropping the current one first.
     */
    public boolean reconnectToDevice() {
        // No device has been chosen yet; the transport used is the one stored by the last
        // connectToDevice.
        if (mDevice == null) {
            return false;
        }
        disconnectDevice();
        return connect();
    }

    public void disconnectDevice() {
        // Avoids a second DISCONNECTED message; onLinkLost closes the link on its own without
        // going through here.
        if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
            return;
        }
        closeLink();
        setState(BluetoothProfile.STATE_DISCONNECTED);
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * True once packets can be exchanged: the RFCOMM socket is connected, or the GAIA response
     * characteristic notifies.
     */
    public boolean isGaiaReady() {
        return mIsGaiaReady;
    }

    /**
     * Sends raw bytes to the device. Over BLE they are queued and written to the GAIA command
     * characteristic one at a time.
     *
     * @return false when the link is not ready or the bytes could not be written.
     */
    public boolean sendGAIAPacket(byte[] data) {
        // Before GAIA is ready nothing is sent. Over BLE that means until the response
        // characteristic's descriptor write has succeeded.
        if (data == null || mConnectionState != BluetoothProfile.STATE_CONNECTED || !mIsGaiaReady) {
            return false;
        }
        if (mTransport == GaiaPacket.TRANSPORT_BR_EDR) {
            OutputStream out = mOutputStream;
            if (out == null) {
                return false;
            }
            try {
                // Locking on the stream keeps the bytes of callers on different threads from
                // interleaving in one write.
                synchronized (out) {
                    out.write(data);
                    out.flush();
                }
                return true;
            } catch (IOException e) {
                LogUtilsKt.e(TAG, "write failed: " + e.getMessage());
                return false;
            }
        }
        // Over BLE, true only means the bytes were queued; a write refused later is not reported
        // to the caller.
        synchronized (mWriteQueue) {
            mWriteQueue.add(data);
        }
        // Writing runs on the main thread, where mGatt and mIsWriting are changed.
        mMainHandler.post(this::writeNextPacket);
        return true;
    }

    /**
     * Sets CONNECTING first; connectRfcomm and connectGatt only start the link, and its outcome
     * arrives later on the main thread. If the link cannot even start, the state returns to
     * DISCONNECTED, but no MESSAGE_CONNECT_FAILED is sent.
     */
    private boolean connect() {
        final BluetoothDevice device = mDevice;
        setState(BluetoothProfile.STATE_CONNECTING);
        boolean started = mTransport == GaiaPacket.TRANSPORT_BR_EDR ? connectRfcomm(device) : connectGatt(device);
        if (!started) {
            closeLink();
            setState(BluetoothProfile.STATE_DISCONNECTED);
        }
        return started;
    }

    /**
     * Clears both kinds of link, whatever the transport. Fields are cleared before the objects are
     * closed, so any work already posted for the old link finds no match and does nothing.
     */
    private void closeLink() {
        mIsGaiaReady = false;
        BluetoothSocket socket = mSocket;
        mSocket = null;
        mOutputStream = null;
        if (socket != null) {
            try {
                // Closing the socket makes a connect or read blocked on the link thread throw,
                // which ends that thread.
                socket.close();
            } catch (IOException e) {
                LogUtilsKt.e(TAG, "close failed: " + e.getMessage());
            }
        }
        Thread thread = mLinkThread;
        mLinkThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        if (gatt != null) {
            // disconnect, then close to release the client; callbacks still posted afterwards fail
            // the check in postForGatt.
            gatt.disconnect();
            gatt.close();
        }
        mGattServices.reset();
        synchronized (mWriteQueue) {
            mWriteQueue.clear();
        }
        // Reset so an outstanding write of the old link does not block the first write of the next
        // one.
        mIsWriting = false;
    }

    /**
     * Each call is broadcast, even when the state is the same as before.
     */
    private void setState(int state) {
        mConnectionState = state;
        sendMessageToHandlers(MESSAGE_CONNECTION_STATE_HAS_CHANGED, 0, state);
    }

    /**
     * The link could not be made, or is lost.
     */
    private void onLinkLost(boolean wasConnected) {
        closeLink();
        setState(BluetoothProfile.STATE_DISCONNECTED);
        onUpgradeLinkChanged(false);
        if (!wasConnected) {
            sendMessageToHandlers(MESSAGE_CONNECT_FAILED, 0, null);
        }
    }

    private void onLinkReady() {
        // Set before the message is sent, so packets the screens send on MESSAGE_GAIA_READY are
        // not refused.
        mIsGaiaReady = true;
        sendMessageToHandlers(MESSAGE_GAIA_READY, 0, null);
        // Gives this link a new UpgradeGaiaManager.
        onUpgradeLinkChanged(true);
    }

    /**
     * A whole frame from the device, sent on by its first byte.
     */
    private void onReceiveFrame(byte[] frame) {
        // An empty frame gives -1 and goes the GAIA way: the upgrade cannot parse it, so the
        // screens receive it as it is.
        int start = frame.length > 0 ? frame[0] & 0xFF : -1;
        if (start == VENDOR_FRAME_START || start == RACE_FRAME_START) {
            sendMessageToHandlers(MESSAGE_VENDOR_FRAME, 0, frame);
        } else {
            onReceiveGaiaPacket(frame);
        }
    }

    /**
     * Every GAIA packet from the device passes here: the upgrade handler takes the ones of the
     * upgrade before the screens get the others.
     */
    private void onReceiveGaiaPacket(byte[] packet) {
        // The upgrade sees every GAIA packet first; the packets it takes never reach the screens.
        if (onReceiveUpgradePacket(packet)) {
            return;
        }
        sendMessageToHandlers(MESSAGE_GAIA_PACKET, 0, packet);
    }

    private void sendMessageToHandlers(int what, int arg1, Object obj) {
        for (Handler handler : mHandlers) {
            // Each handler gets its own Message, with arg2 always 0.
            handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }

    // endregion

    // region BR/EDR

    private boolean connectRfcomm(BluetoothDevice device) {
        // Only creates the socket here. The blocking connect runs on the new thread, so true means
        // the attempt has started, not that the link works.
        final BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(RFCOMM_UUID);
        } catch (IOException | SecurityException e) {
            LogUtilsKt.e(TAG, "no RFCOMM socket: " + e.getMessage());
            return false;
        }
        mSocket = socket;
        mLinkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runRfcomm(socket);
            }
        }, "RFCOMM link");
        mLinkThread.start();
        return true;
    }

    /**
     * Connects the socket then reads it until the link ends, on the link's own thread.
     */
    private void runRfcomm(BluetoothSocket socket) {
        // Kept to check, here and in every posted Runnable, that this thread is still the current
        // link.
        final Thread link = Thread.currentThread();
        InputStream in;
        try {
            // Blocks until connected or failed; closeLink closing the socket meanwhile makes it
            // throw.
            socket.connect();
            in = socket.getInputStream();
            final OutputStream out = socket.getOutputStream();
            // The stream and the state change are applied on the main thread, and only while this
            // thread is still the current link.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mLinkThread == link) {
                        mOutputStream = out;
                        setState(BluetoothProfile.STATE_CONNECTED);
                        onLinkReady();
                    }
                }
            });
        } catch (IOException | SecurityException e) {
            LogUtilsKt.e(TAG, "RFCOMM connection failed: " + e.getMessage());
            // Failure before the link is up, so the screens get MESSAGE_CONNECT_FAILED.
            postLinkLost(link, false);
            return;
        }
        // pending holds the received bytes not yet cut into frames; count is how many of them are
        // there.
        byte[] pending = new byte[1024];
        int count = 0;
        byte[] buffer = new byte[1024];
        try {
            while (mLinkThread == link) {
                // Blocks until data arrives; -1 means the stream has ended.
                int read = in.read(buffer);
                if (read < 0) {
                    break;
                }
                if (count + read > pending.length) {
                    // Grows to at least double. For example, with 1024 bytes, count 1000 and read
                    // 100, the buffer grows to max(2048, 1100) = 2048.
                    pending = Arrays.copyOf(pending, Math.max(pending.length * 2, count + read));
                }
                System.arraycopy(buffer, 0, pending, count, read);
                count += read;
                int start = 0;
                // Cuts every whole frame out of the held bytes. For example, a GAIA packet with
                // payload length 3 and no checksum flag needs 8 + 3 = 11 bytes; with 10 held, the
                // loop waits for the next read.
                while (start < count) {
                    int length = getFrameLength(pending, start, count - start);
                    if (length < 0) {
                        // A byte that starts no frame is skipped on its own, so the scan finds the
                        // next frame start after stray bytes.
                        start++;
                    } else if (length == 0 || length > count - start) {
                        break;
                    } else {
                        // Copied, because pending is reused and shifted by the next read.
                        final byte[] frame = Arrays.copyOfRange(pending, start, start + length);
                        start += length;
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLinkThread == link) {
                                    // Frames of an older link are dropped.
                                    onReceiveFrame(frame);
                                }
                            }
                        });
                    }
                }
                // Moves the leftover to the front. For example, with count 15 and one 11-byte
                // frame taken, start is 11, so 4 bytes move to index 0 and count becomes 4.
                System.arraycopy(pending, start, pending, 0, count - start);
                count -= start;
            }
        } catch (IOException e) {
            LogUtilsKt.e(TAG, "RFCOMM link ended: " + e.getMessage());
        }
        // Reached on end of stream, on a read error, or when the loop sees it is no longer the
        // current link; the last case is ignored by postLinkLost's check.
        postLinkLost(link, true);
    }

    /**
     * Runs onLinkLost on the main thread, unless a newer link or closeLink has replaced this
     * thread.
     */
    private void postLinkLost(final Thread link, final boolean wasConnected) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLinkThread == link) {
                    onLinkLost(wasConnected);
                }
            }
        });
    }

    /**
     * The length of the frame that starts at offset: 0 while too few bytes are there to tell it,
     * -1 when the byte there starts no frame.
     */
    static int getFrameLength(byte[] buffer, int offset, int count) {
        // Which frame it is comes from the first byte alone.
        switch (buffer[offset] & 0xFF) {
            case GAIA_FRAME_START:
                return GaiaPacket.getBrEdrPacketLength(buffer, offset, count);
            case VENDOR_FRAME_START:
                if (count < VENDOR_FRAME_HEADER_LENGTH) {
                    return 0;
                }
                // Little-endian. For example, bytes 8..11 of 0x20 0x00 0x00 0x00 give 32.
                int length = (buffer[offset + 8] & 0xFF) | (buffer[offset + 9] & 0xFF) << 8
                        | (buffer[offset + 10] & 0xFF) << 16 | (buffer[offset + 11] & 0xFF) << 24;
                // A length shorter than the header, or one that reads negative because its top bit
                // is set, is treated as no frame, so the scan moves past this 0xEF.
                return length >= VENDOR_FRAME_HEADER_LENGTH ? length : -1;
            case RACE_FRAME_START:
                if (count < RACE_FRAME_HEADER_LENGTH) {
                    return 0;
                }
                // For example, bytes 2..3 of 0x06 0x00 give 4 + 6 = 10 bytes.
                return RACE_FRAME_HEADER_LENGTH + ((buffer[offset + 2] & 0xFF) | (buffer[offset + 3] & 0xFF) << 8);
            default:
                return -1;
        }
    }

    // endregion

    // region BLE

    private boolean connectGatt(BluetoothDevice device) {
        try {
            // No auto-connect, and TRANSPORT_LE makes a dual-mode device use BLE; callbacks arrive
            // through mGattCallback.
            mGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            LogUtilsKt.e(TAG, "GATT connection refused: " + e.getMessage());
            mGatt = null;
        }
        return mGatt != null;
    }

    private void writeNextPacket() {
        BluetoothGatt gatt = mGatt;
        // Writes until one write is accepted, which onCharacteristicWrite then resumes, or until
        // the queue is empty. A refused write leaves mIsWriting false, so that packet is dropped
        // and the next one is tried. Over BLE, GAIA is ready only after isSupported held, so the
        // command characteristic is there.
        while (!mIsWriting && gatt != null && mIsGaiaReady) {
            byte[] data;
            synchronized (mWriteQueue) {
                data = mWriteQueue.poll();
            }
            if (data == null) {
                return;
            }
            BluetoothGattCharacteristic characteristic = mGattServices.getGattServiceGaia().getCommandCharacteristic();
            characteristic.setValue(data);
            mIsWriting = gatt.writeCharacteristic(characteristic);
        }
    }

    private void onGattConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // CONNECTED is reported before service discovery; GAIA is not ready yet.
            setState(BluetoothProfile.STATE_CONNECTED);
            if (!gatt.discoverServices()) {
                // wasConnected is true here, so no MESSAGE_CONNECT_FAILED is sent.
                onLinkLost(true);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // A failure while still CONNECTING counts as a failed connection.
            onLinkLost(mConnectionState == BluetoothProfile.STATE_CONNECTED);
        }
    }

    /**
     * GATT ready once the services are known; GAIA ready once the response characteristic
     * notifies (onDescriptorWrite).
     */
    private void onGattServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onLinkLost(true);
            return;
        }
        mGattServices.setServices(gatt);
        // Screens get the services and GATT ready even when the device has no GAIA service.
        sendMessageToHandlers(MESSAGE_GATT_SUPPORT, 0, mGattServices);
        sendMessageToHandlers(MESSAGE_GATT_READY, 0, null);
        GattServiceGaia gaia = mGattServices.getGattServiceGaia();
        // Without the GAIA service, or when notification or the descriptor write cannot start, the
        // link stays connected but GAIA never becomes ready, and sendGAIAPacket refuses every
        // send.
        if (gaia.isSupported()) {
            BluetoothGattCharacteristic response = gaia.getResponseCharacteristic();
            BluetoothGattDescriptor descriptor =
                    response.getDescriptor(GattServiceGaia.CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
            if (gatt.setCharacteristicNotification(response, true) && descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    private void onGattDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS
                && descriptor.getCharacteristic() == mGattServices.getGattServiceGaia().getResponseCharacteristic()) {
            onLinkReady();
            // The obj is whether the MTU request could start. Packets queued before this are
            // written after it.
            sendMessageToHandlers(MESSAGE_GATT_MESSAGE, GATT_MESSAGE_MTU_SUPPORTED, gatt.requestMtu(MTU));
            writeNextPacket();
        }
    }

    /**
     * These callbacks arrive off the main thread; each one hands its work to the main thread
     * through postForGatt.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            postForGatt(gatt, new Runnable() {
                @Override
                public void run() {
                    onGattConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            postForGatt(gatt, new Runnable() {
                @Override
                public void run() {
                    onGattServicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            postForGatt(gatt, new Runnable() {
                @Override
                public void run() {
                    onGattDescriptorWrite(gatt, descriptor, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            postForGatt(gatt, new Runnable() {
                @Override
                public void run() {
                    // The previous write is finished, whatever its status, so the next queued
                    // packet can go.
                    mIsWriting = false;
                    writeNextPacket();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read right away, before a later notification can change the
            // characteristic. Only notifications of the response characteristic are taken as
            // frames.
            final byte[] value = characteristic.getValue();
            if (value == null || !GattServiceGaia.RESPONSE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                return;
            }
            postForGatt(gatt, new Runnable() {
                @Override
                public void run() {
                    onReceiveFrame(value);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, final int mtu, int status) {
            // A failed MTU change is not reported.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            postForGatt(gatt, new Runnable() {
                @Override
                public void run() {
                    sendMessageToHandlers(MESSAGE_GATT_MESSAGE, GATT_MESSAGE_MTU_UPDATED, mtu);
                }
            });
        }
    };

    /**
     * Runs a GATT callback's work on the main thread, unless its link has been dropped meanwhile.
     */
    private void postForGatt(final BluetoothGatt gatt, final Runnable work) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Compared by identity: after closeLink, or after a new connectGatt, callbacks of
                // the old client do nothing.
                if (gatt == mGatt) {
                    work.run();
                }
            }
        });
    }

    // endregion

    // region Upgrade

    /** GAIA commands that carry the VM upgrade protocol, and the event that brings the device's messages. */
    private static final int COMMAND_VM_UPGRADE_CONNECT = 0x0640;
    /**
     * Acknowledgements with a command from CONNECT to CONTROL, inclusive, belong to the upgrade.
     */
    private static final int COMMAND_VM_UPGRADE_DISCONNECT = 0x0641;
    private static final int COMMAND_VM_UPGRADE_CONTROL = 0x0642;
    private static final int EVENT_VMU_PACKET = 0x12;
    /**
     * Wait after a link loss during an upgrade before connecting again.
     */
    private static final long UPGRADE_RECONNECTION_DELAY_MS = 1000;

    /**
     * While false, upgrade packets go to the screens like any others and startUpgrade does
     * nothing.
     */
    private boolean mIsUpgradeEnabled = false;
    private boolean mShowDebugLogs = false;
    /**
     * Null before the first link is ready, then replaced each time a link becomes ready.
     */
    private UpgradeGaiaManager mUpgradeGaiaManager;

    /**
     * Upgrade messages go out as CONTROL commands, the channel is opened and closed with CONNECT
     * and DISCONNECT, and progress reaches the screens as MESSAGE_UPGRADE_MESSAGE with the type in
     * arg1.
     */
    private final UpgradeManager mUpgradeManager = new UpgradeManager(new UpgradeManager.Listener() {
        @Override
        public void sendUpgradeMessage(byte[] message) {
            if (mShowDebugLogs) LogUtilsKt.e(TAG, "upgrade -> " + DigitalTrans.bytesToHexString(message));
            sendUpgradeCommand(COMMAND_VM_UPGRADE_CONTROL, message);
        }

        @Override
        public void setUpgradeChannel(boolean open) {
            sendUpgradeCommand(open ? COMMAND_VM_UPGRADE_CONNECT : COMMAND_VM_UPGRADE_DISCONNECT, null);
        }

        @Override
        public void onUpgradeMessage(int type, Object content) {
            sendMessageToHandlers(MESSAGE_UPGRADE_MESSAGE, type, content);
        }
    });

    /**
     * While enabled, the upgrade takes its GAIA packets from the device and can be started.
     */
    public void enableUpgrade(boolean enabled) {
        mIsUpgradeEnabled = enabled;
    }

    public void enableDebugLogs(boolean enabled) {
        mShowDebugLogs = enabled;
    }

    public boolean isUpgrading() {
        return mUpgradeManager.isUpgrading();
    }

    public void startUpgrade(File file) {
        // Ignored while the upgrade is not enabled.
        if (mIsUpgradeEnabled) {
            mUpgradeManager.startUpgrade(file);
        }
    }

    public void abortUpgrade() {
        mUpgradeManager.abortUpgrade();
    }

    public void sendConfirmation(int type, boolean accept) {
        mUpgradeManager.sendConfirmation(type, accept);
    }

    private void sendUpgradeCommand(int command, byte[] payload) {
        // Before any link has been ready, the command is dropped.
        if (mUpgradeGaiaManager != null) {
            mUpgradeGaiaManager.createRequest(mUpgradeGaiaManager.createPacket(command, payload));
        }
    }

    /**
     * @return true when the packet belongs to the upgrade, which then has taken it.
     */
    private boolean onReceiveUpgradePacket(byte[] data) {
        // While disabled, or before any link, every packet is left to the screens.
        if (!mIsUpgradeEnabled || mUpgradeGaiaManager == null) {
            return false;
        }
        GaiaPacket packet;
        try {
            // Parsed only to classify the packet; the manager parses the bytes again.
            packet = new GaiaPacket(mTransport, data);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int command = packet.getCommand();
        // For example, an acknowledgement of 0x0642 is in the range and belongs to the upgrade.
        // Among other packets, only the event notification 0x4003 whose payload[0] is 0x12 belongs
        // to it; other events go to the screens.
        boolean isUpgradePacket = packet.isAcknowledgement()
                ? command >= COMMAND_VM_UPGRADE_CONNECT && command <= COMMAND_VM_UPGRADE_CONTROL
                : command == GaiaPacket.COMMAND_EVENT_NOTIFICATION && packet.getEvent() == EVENT_VMU_PACKET;
        if (isUpgradePacket) {
            mUpgradeGaiaManager.onReceiveGAIAPacket(data);
        }
        return isUpgradePacket;
    }

    /**
     * The link to the device is made or lost; a device that reboots during an upgrade is connected again.
     */
    private void onUpgradeLinkChanged(boolean ready) {
        if (ready) {
            // A new manager per link starts with no pending requests and uses the link's
            // transport.
            mUpgradeGaiaManager = new UpgradeGaiaManager(mTransport);
            mUpgradeManager.onReconnected();
            return;
        }
        mUpgradeManager.onDisconnected();
        // A device that drops the link during an upgrade is expected back, so a reconnection is
        // scheduled.
        if (mUpgradeManager.isUpgrading()) {
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again, since the upgrade may have ended or another link may have
                    // been made during the delay.
                    if (mUpgradeManager.isUpgrading() && mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        // connect reuses the stored device and transport.
                        connect();
                    }
                }
            }, UPGRADE_RECONNECTION_DELAY_MS);
        }
    }

    /**
     * The GAIA side of the upgrade: its requests, their acknowledgements and the VMU_PACKET events.
     */
    private class UpgradeGaiaManager extends AGaiaManager {

        UpgradeGaiaManager(int transport) {
            super(transport);
        }

        @Override
        protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        }

        @Override
        protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
            LogUtilsKt.e(TAG, "upgrade command " + packet.getCommand() + " refused: " + packet.getStatus());
        }

        @Override
        protected boolean manageReceivedPacket(GaiaPacket packet) {
            // Each VMU_PACKET event is acknowledged with success before its content is handed on.
            createAcknowledgmentRequest(packet, STATUS_SUCCESS, null);
            byte[] payload = packet.getPayload();
            // Drops payload[0], the event byte: for example, a payload of 0x12 A B gives the
            // message A B. Only VMU_PACKET events reach here, so the payload holds at least that
            // byte.
            byte[] message = Arrays.copyOfRange(payload, 1, payload.length);
            if (mShowDebugLogs) LogUtilsKt.e(TAG, "upgrade <- " + DigitalTrans.bytesToHexString(message));
            mUpgradeManager.onMessage(message);
            return true;
        }

        @Override
        protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
            LogUtilsKt.e(TAG, "upgrade command " + packet.getCommand() + " not acknowledged");
        }

        @Override
        protected void onSendingFailed(GaiaPacket packet) {
            LogUtilsKt.e(TAG, "upgrade command " + packet.getCommand() + " not sent");
        }

        @Override
        protected boolean sendGAIAPacket(byte[] packet) {
            // Goes through the service's own send, so its readiness checks and BLE queue apply to
            // upgrade commands too.
            return BluetoothService.this.sendGAIAPacket(packet);
        }
    }

    // endregion
}
