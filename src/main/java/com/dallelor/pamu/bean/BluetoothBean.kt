/*
 * Serializable data class holding a Bluetooth device's address, name, transport type and connected
 * flag, so it can go through Java serialization.
 */
package com.dallelor.pamu.bean

import java.io.Serializable

data class BluetoothBean(
    var address: String,//地址
    var name: String,//名字
    var transport: Int,//接口传输方式
    var isConnect: Boolean,//是否已连接
) : Serializable
