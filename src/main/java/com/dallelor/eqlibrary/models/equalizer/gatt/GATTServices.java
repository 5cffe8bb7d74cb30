package com.dallelor.eqlibrary.models.equalizer.gatt;

import android.bluetooth.BluetoothGatt;

/**
 * The services of a BLE device that the app uses, as found by a service discovery.
 */
public class GATTServices {

    private final GattServiceGaia mGattServiceGaia = new GattServiceGaia();

    public void setServices(BluetoothGatt gatt) {
        mGattServiceGaia.setService(gatt.getService(GattServiceGaia.SERVICE_UUID));
    }

    public void reset() {
        mGattServiceGaia.setService(null);
    }

    public GattServiceGaia getGattServiceGaia() {
        return mGattServiceGaia;
    }
}
