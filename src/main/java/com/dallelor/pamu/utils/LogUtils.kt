/*
 * Logs at error level, printing a null message as "null"; in the extension form the receiver
 * string is the tag.
 */
package com.dallelor.pamu.utils

import android.util.Log

fun e(tag: String?, msg: String?) {
    Log.e(tag, msg ?: "null")
}

@JvmName("eWithTag")
fun String.e(msg: String?) {
    e(this, msg)
}
