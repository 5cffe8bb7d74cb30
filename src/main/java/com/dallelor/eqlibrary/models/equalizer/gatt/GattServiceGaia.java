package com.dallelor.eqlibrary.models.equalizer.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * The GAIA service of a BLE device: requests are written to its command characteristic, and
 * replies and notifications come from its response characteristic.
 */
public class GattServiceGaia {

    public static final UUID SERVICE_UUID = UUID.fromString("00001100-d102-11e1-9b23-00025b00a5a5");
    public static final UUID COMMAND_CHARACTERISTIC_UUID = UUID.fromString("00001101-d102-11e1-9b23-00025b00a5a5");
    public static final UUID RESPONSE_CHARACTERISTIC_UUID = UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5");
    /** The client characteristic configuration descriptor, which turns notifications on. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGattCharacteristic mCommandCharacteristic;
    private BluetoothGattCharacteristic mResponseCharacteristic;

    /**
     * @param service the GAIA service found on the device, or null when it has none.
     */
    void setService(BluetoothGattService service) {
        mCommandCharacteristic = service == null ? null : service.getCharacteristic(COMMAND_CHARACTERISTIC_UUID);
        mResponseCharacteristic = service == null ? null : service.getCharacteristic(RESPONSE_CHARACTERISTIC_UUID);
    }

    public boolean isSupported() {
        return mCommandCharacteristic != null && mResponseCharacteristic != null;
    }

    public BluetoothGattCharacteristic getCommandCharacteristic() {
        return mCommandCharacteristic;
    }

    public BluetoothGattCharacteristic getResponseCharacteristic() {
        return mResponseCharacteristic;
    }
}
