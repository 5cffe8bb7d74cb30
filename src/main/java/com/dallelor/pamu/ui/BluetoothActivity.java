/*
 * Keeps Bluetooth on for the screens built on it. onCreate takes the default adapter, starts
 * listening for adapter state changes and asks the user to turn Bluetooth on if it is off. From
 * then on the receiver calls onBluetoothEnabled or onBluetoothDisabled as the adapter reaches on
 * or off. The receiver stays registered from onCreate to onDestroy.
 */
package com.dallelor.pamu.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.dallelor.pamu.utils.ToastUtilKt;

/**
 * Bluetooth 必须打开：未打开时请求用户打开，并把开关状态的变化交给子类
 */
public abstract class BluetoothActivity extends PermissionsActivity {

    private static final int REQUEST_ENABLE_BLUETOOTH = 101;

    protected BluetoothAdapter mBtAdapter;

    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intermediate states such as turning on or turning off call neither hook, and neither
            // does a missing extra, which reads as ERROR.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                onBluetoothEnabled();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                onBluetoothDisabled();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // A null adapter means the device has no Bluetooth; in that case the enable request is
        // sent too.
        if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
            requestEnableBluetooth();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBluetoothStateReceiver);
    }

    private void requestEnableBluetooth() {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
    }

    protected void onBluetoothEnabled() {
    }

    /**
     * 蓝牙被关闭时再次请求打开
     */
    protected void onBluetoothDisabled() {
        requestEnableBluetooth();
    }

    protected void displayLongToast(String text) {
        ToastUtilKt.showToastLong(this, text);
    }

    protected void displayLongToast(int textId) {
        displayLongToast(getString(textId));
    }
}
