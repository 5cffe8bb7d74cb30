/*
 * Reads a BluetoothDevice's connection state by calling its isConnected method through reflection,
 * and records through saveIsOrNotT10M whether a device name marks a T10M.
 */
package com.dallelor.pamu.utils

import android.bluetooth.BluetoothDevice
import android.content.Context
import java.lang.reflect.Method

fun bluetoothIsConnected(bt: BluetoothDevice): Boolean {
    try {
        val method: Method = BluetoothDevice::class.java.getDeclaredMethod("isConnected")
        method.isAccessible = true
        return method(bt) as Boolean
    } catch (e: Throwable) {
        throw e
    }
}

fun checkIsT10OrT10M(context: Context, name: String) {
    // Matching ignores case, so "mini" or "t10m" anywhere in the name counts.
    if (name.contains("Mini", true) || name.contains("T10M", true)) {
        saveIsOrNotT10M(context, true)
    } else {
        saveIsOrNotT10M(context, false)
    }
}
