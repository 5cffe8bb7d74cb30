/*
 * Pairs an Android BluetoothDevice with a mutable isConn flag that can change while the device
 * reference stays fixed.
 */
package com.dallelor.pamu.bean

import android.bluetooth.BluetoothDevice

data class BluetoothConnBean(val device: BluetoothDevice, var isConn: Boolean)
