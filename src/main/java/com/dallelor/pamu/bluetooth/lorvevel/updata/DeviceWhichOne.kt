/*
 * Closed set of three singleton choices: Left, Right or Double.
 */
package com.dallelor.pamu.bluetooth.lorvevel.updata

sealed class DeviceWhichOne {
    object Left : DeviceWhichOne()
    object Right : DeviceWhichOne()
    object Double : DeviceWhichOne()
}
