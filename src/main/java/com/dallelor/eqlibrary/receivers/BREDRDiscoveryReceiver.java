package com.dallelor.eqlibrary.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the broadcasts of a BR/EDR discovery to its listener: the found devices, and the start and
 * the end of the discovery. The listener's filter decides which of them arrive.
 */
public class BREDRDiscoveryReceiver extends BroadcastReceiver {

    private final BREDRDiscoveryListener mListener;

    public BREDRDiscoveryReceiver(BREDRDiscoveryListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            mListener.onDeviceFound(device);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            mListener.onDeviceDiscoveryStart();
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            mListener.onDeviceDiscoveryFinish();
        }
    }

    public interface BREDRDiscoveryListener {
        void onDeviceFound(BluetoothDevice device);

        void onDeviceDiscoveryStart();

        void onDeviceDiscoveryFinish();
    }
}
