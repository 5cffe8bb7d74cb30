package com.dallelor.pamu.utils

/**
 * Returns true only when serviceVer is ahead of deviceVer. Null input, equal versions or any
 * exception (a segment that is not a number among them) give false. Segments compare as numbers,
 * so 1.10 is ahead of 1.9.
 */
fun compareVersion(deviceVer: String?, serviceVer: String?): Boolean {
    try {
        val device = deviceVer?.split(".")
        val service = serviceVer?.split(".")
        e("version", "$deviceVer-----$serviceVer")
        if (device == null || service == null) return false
        if (device.size == service.size) {
            for (i in device.indices) {
                if (device[i].toInt().compareTo(service[i].toInt()) < 0) return true
                if (device[i].toInt().compareTo(service[i].toInt()) > 0) return false
            }
        } else if (device.size < service.size) {
            for (i in device.indices) {
                if (device[i].toInt().compareTo(service[i].toInt()) < 0) return true
                if (device[i].toInt().compareTo(service[i].toInt()) > 0) return false
            }
            (1..service.size - device.size).forEach {
                if (service[device.size + it - 1].toInt() > 0) return true
            }
            return false
        } else if (device.size > service.size) {
            for (i in service.indices) {
                if (device[i].toInt().compareTo(service[i].toInt()) < 0) return true
                if (device[i].toInt().compareTo(service[i].toInt()) > 0) return false
            }
            // Equal prefix with extra device segments is never an update: "1.2.1" vs "1.2" gives
            // false.
            return false
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}
