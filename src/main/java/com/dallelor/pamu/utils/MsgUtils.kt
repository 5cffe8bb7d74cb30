/*
 * Sends messages to a Handler, either with a what code and an object or with only a what code.
 */
package com.dallelor.pamu.utils

import android.os.Handler
import android.os.Message

fun sendToTarget(handler : Handler,what : Int,obj : Any){
    val msg = Message()
    msg.what = what
    msg.obj = obj
    handler.sendMessage(msg)
}

fun sendEmptyToTarget(handler : Handler,what : Int){
    handler.sendEmptyMessage(what)
}
