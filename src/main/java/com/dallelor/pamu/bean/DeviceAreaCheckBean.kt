/*
 * Response shape with a string error code, message and data, plus an optional error detail that
 * may be null.
 */
package com.dallelor.pamu.bean

data class DeviceAreaCheckBean(
    val errorCode: String,
    val errorMsg: String,
    val data: String,
    val errorDetail: String?,
) {}
