/*
 * Response shape where every field may be null, and data is a map from string keys to string
 * values.
 */
package com.dallelor.pamu.bean

data class SlideshowBean(
    val errorCode: Int?,
    val errorMsg: String?,
    val data: HashMap<String, String>?,
    val errorDetail: String?,
)
