/*
 * Binds to the Bluetooth service in onCreate. Once bound, it registers a main-thread handler with
 * the service and asks it to connect to the saved device. The subclass then hears
 * onServiceConnected, and also connectFailed if the service would not start connecting or later
 * sends MESSAGE_CONNECT_FAILED. Messages that arrive while the screen is paused are dropped, not
 * queued. On destroy the handler is removed and the binding released.
 */
package com.dallelor.pamu.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.dallelor.pamu.bluetooth.BluetoothService;

/**
 * A screen bound to the Bluetooth service, which links to the device saved in the SharedPreferences
 * "GaiaControlPreferences" ("Device Bluetooth address", "Transport type": 0 BLE, 1 BR/EDR, -1 none).
 * The service's messages reach handleMessageFromService while the screen is not paused.
 */
public abstract class ServiceActivity extends BluetoothActivity {

    protected BluetoothService mService;

    private String mDeviceAddress;
    /**
     * Stays -1 until onCreate reads the saved transport; -1 is also what is read when none was
     * saved.
     */
    private int mTransport = -1;
    private boolean mIsPaused = false;
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a binding that exists.
     */
    private boolean mIsBound = false;

    private final Handler mServiceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (mIsPaused) {
                return;
            }
            if (msg.what == BluetoothService.MESSAGE_CONNECT_FAILED) {
                connectFailed();
            } else {
                handleMessageFromService(msg);
            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((BluetoothService.LocalBinder) service).getService();
            mService.addHandler(mServiceHandler);
            // The address is "" when none is saved. onServiceConnected always runs before
            // connectFailed, so the subclass can use mService in both.
            boolean connecting = mService.connectToDevice(mDeviceAddress, mTransport);
            ServiceActivity.this.onServiceConnected();
            if (!connecting) {
                connectFailed();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The subclass hook runs while mService is still set, before the handler is removed
            // and the field cleared.
            ServiceActivity.this.onServiceDisconnected();
            mService.removeHandler(mServiceHandler);
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE);
        mDeviceAddress = preferences.getString("Device Bluetooth address", "");
        mTransport = preferences.getInt("Transport type", -1);
        mIsBound = bindService(new Intent(this, BluetoothService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            // Unbinding does not deliver onServiceDisconnected, so this repeats that path by hand.
            // Removing the handler stops the service from posting to the finished screen.
            onServiceDisconnected();
            mService.removeHandler(mServiceHandler);
            mService = null;
        }
        if (mIsBound) {
            unbindService(mServiceConnection);
            mIsBound = false;
        }
    }

    /**
     * @return the transport of the saved device: 0 BLE, 1 BR/EDR, -1 none.
     */
    public int getTransport() {
        return mTransport;
    }

    protected abstract void handleMessageFromService(Message msg);

    /**
     * mService is set and asked to connect the saved device.
     */
    protected abstract void onServiceConnected();

    protected abstract void onServiceDisconnected();

    /**
     * The link to the saved device cannot be made.
     */
    protected abstract void connectFailed();
}
